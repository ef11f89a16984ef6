/*
 * newInstance parcels the entry into the arguments. setupDialog inflates the shared comment sheet
 * layout, tints its texts and wires swipe-to-dismiss. It then hands the view, the entry and a
 * SheetActions wrapper to SoapboxManager.updateBottomSheetVisibilities. onCreateDialog makes the
 * sheet open fully when shown. getListener finds the host listener, parent fragment first, and
 * SheetActions forwards only the four sheet actions to it, dismissing after each.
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

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.utilities.UIUtils;

/**
 * Bottom sheet of a soapbox entry's actions: the owner gets edit and delete, everyone else report
 * and block. The chosen action goes to the host's SoapboxActionListener, then the sheet closes.
 */
public class SoapboxBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * A null entry is allowed here and leaves the sheet without any wired actions; see
     * setupDialog.
     */
    public static BottomSheetDialogFragment newInstance(SoapboxEntry entry) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("entry", entry);

        SoapboxBottomSheetFragment fragment = new SoapboxBottomSheetFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        // Null when no entry was passed, which skips the action wiring below.
        final SoapboxEntry entry = getArguments().getParcelable("entry");

        super.setupDialog(dialog, style);

        View v = View.inflate(getContext(), R.layout.comment_bottom_sheet, null);
        // The dialog wraps v in its sheet container, so v.getParent() below is that container
        // inside the CoordinatorLayout; before this call it is null.
        dialog.setContentView(v);

        LinearLayout bottomSheetView = (LinearLayout) v.findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetView, ContextCompat.getColor(getContext(),
                R.color.comment_actions_default));

        // Swiping the sheet away dismisses the fragment too.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) v.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // Any other behaviour gets no callback, so swipe-to-hide then does not call dismiss here.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }

        final SoapboxActionListener listener = getListener();
        // Without a listener, an entry or a BaseActivity host, no action is wired to the sheet.
        if (listener != null && entry != null && getActivity() instanceof BaseActivity) {
            SoapboxManager soapboxManager = ((BaseActivity) getActivity()).getManagerProvider().getSoapboxManager();
            // The wrapper is passed instead of the host listener, so each action also closes the
            // sheet.
            soapboxManager.updateBottomSheetVisibilities(bottomSheetView, entry, new SheetActions(listener));
        }
    }

    /**
     * The parent fragment (a list showing the entry) wins over the activity. Null when neither
     * provides a listener.
     */
    @Nullable
    private SoapboxActionListener getListener() {
        // The parent fragment wins: a list fragment that provides a listener is used even when its
        // activity provides one too.
        if (getParentFragment() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getParentFragment()).provideSoapboxListener();
        }
        if (getActivity() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getActivity()).provideSoapboxListener();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet opens fully rather than at its peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // The support library's id for the sheet container; if it is not found, the sheet
                // keeps its default state.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    /**
     * A field initialised with the fragment, so it already exists when setupDialog registers it.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state dismisses the fragment; dragging or settling in another state
            // keeps the sheet open.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Passes the sheet's four actions on to the host's listener and closes the sheet.
     */
    private class SheetActions implements SoapboxActionListener {
        /**
         * Never null, because setupDialog builds a wrapper only after checking the listener.
         */
        private final SoapboxActionListener listener;

        SheetActions(SoapboxActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEntryBlockPressed(SoapboxEntry entry) {
            listener.onEntryBlockPressed(entry);
            // The host gets the entry first, then the sheet closes; the other three actions follow
            // the same order.
            dismiss();
        }

        @Override
        public void onEntryDeletePressed(SoapboxEntry entry) {
            listener.onEntryDeletePressed(entry);
            dismiss();
        }

        @Override
        public void onEntryReportPressed(SoapboxEntry entry) {
            listener.onEntryReportPressed(entry);
            dismiss();
        }

        @Override
        public void onEntryEditPressed(SoapboxEntry entry) {
            listener.onEntryEditPressed(entry);
            dismiss();
        }

        /**
         * The remaining callbacks are not sheet actions and do nothing here.
         */
        @Override
        public void onSoapboxEntryPressed(SoapboxEntry entry) {
        }

        @Override
        public void onPollOptionPressed(SoapboxPoll model, String option) {
        }

        @Override
        public void onSoapboxEntryVotePressed(SoapboxEntry model, boolean isUpVote) {
        }

        @Override
        public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        }

        @Override
        public void onQuestionCustomActionPressed(SoapboxEntry entry) {
        }

        @Override
        public void onCommentsPressed(SoapboxEntry entry) {
        }

        @Override
        public void onBestAnswerPressed(SoapboxAnswer entry, long questionID) {
        }

        @Override
        public void onAutoAnswerStateChanged(SoapboxAnswer entry, boolean isAccepted) {
        }
    }
}
