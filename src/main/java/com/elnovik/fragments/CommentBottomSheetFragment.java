/*
 * Shows a bottom sheet of actions for one Comment passed in through the arguments. setupDialog
 * inflates the sheet, tints its text and lets CommentsManager decide which actions are visible,
 * wiring them to an adapter that forwards block, report and delete to the host's
 * CommentViewActionListener and then dismisses. The host listener comes from the activity first
 * and the parent fragment second; with neither, no actions are wired. onCreateDialog forces the
 * sheet fully open when shown, and the behavior callback dismisses the fragment once the sheet is
 * swiped hidden.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.UIUtils;

public class CommentBottomSheetFragment extends BottomSheetDialogFragment {

      private CommentsManager commentsManager;

    /**
     * The comment travels as a Parcelable under the "comment" key that setupDialog reads back, so
     * it is kept with the fragment's arguments across recreation.
     */
    public static CommentBottomSheetFragment newInstance(Comment comment) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("comment", comment);

        CommentBottomSheetFragment fragment = new CommentBottomSheetFragment();
        fragment.setArguments(arguments);
        return fragment;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched in onCreate because setupDialog needs it to set up the action visibilities.
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        final Comment comment = getArguments().getParcelable("comment");

        super.setupDialog(dialog, style);

        View v = View.inflate(getContext(), R.layout.comment_bottom_sheet, null);
        dialog.setContentView(v);

        LinearLayout bottomSheetView = (LinearLayout) v.findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetView, ContextCompat.getColor(getContext(),
                R.color.comment_actions_default));

        // dismiss the fragment when the sheet gets hidden
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) v.getParent()).getLayoutParams();
        // The parent of the inflated view carries CoordinatorLayout params; the callback is
        // attached only when their behavior is a BottomSheetBehavior, otherwise hiding the sheet
        // does not dismiss the fragment.
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // Resolved once per setupDialog call; a null result means no host can receive the actions,
        // so the visibility setup below is skipped entirely.
        final CommentViewActionListener listener = getListener();

        if (listener != null) {
            // CommentsManager gets this adapter rather than the host listener so every forwarded
            // action also closes the sheet; reply, vote and avatar presses do nothing here, and
            // expand only dismisses.
            commentsManager.updateBottomSheetVisibilities(bottomSheetView, comment, new CommentViewActionListener() {
                @Override
                public void onBlockPressed(Comment comment) {
                    if (listener != null) {
                        listener.onBlockPressed(comment);
                    }
                    dismiss();
                }

                @Override
                public void onReplyPressed(Comment comment) {
                }

                @Override
                public void onReportPressed(Comment comment) {
                    if (listener != null) {
                        listener.onReportPressed(comment);
                    }
                    dismiss();
                }

                @Override
                public void onDeletePressed(Comment comment) {
                    if (listener != null) {
                        listener.onDeletePressed(comment);
                    }
                    dismiss();
                }

                @Override
                public void onVotePressed(Comment comment, int type, boolean up) {
                }

                @Override
                public void onAvatarPressed(Comment comment) {
                }

                @Override
                public void onExpandPressed(Comment model) {
                    dismiss();
                }
            });
        }
    }


    /**
     * The activity wins: if both the activity and the parent fragment implement
     * CommentActionListenerProvider, the activity's listener is used.
     */
    private CommentViewActionListener getListener() {
        return getActivity() instanceof CommentActionListenerProvider
                ? ((CommentActionListenerProvider) getActivity()).provideCommentsListener()
                : getParentFragment() instanceof CommentActionListenerProvider
                ? ((CommentActionListenerProvider) getParentFragment()).provideCommentsListener()
                : null;
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds its dialog as a
        // BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                // design_bottom_sheet is the support library's sheet container inside
                // BottomSheetDialog; setting its behavior to expanded once shown skips the
                // collapsed peek height, so all actions appear at once.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

}
