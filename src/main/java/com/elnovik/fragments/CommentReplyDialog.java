/*
 * Shows a reply box under the comment being answered. The parent comment and post data come from
 * the arguments; the parent's name, body and avatar fill the header, and the send icon is enabled
 * only while the input is non-empty. Tapping send asks CommentsManager to validate the body for
 * the post, then fills postData with the parent and body, hands it to reply and dismisses. Without
 * a parent comment a try-again-later toast is shown and the dialog is dismissed.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {

    private EditText editComment;
    private ImageView sendComment;

    private CommentPostData postData;
    private Comment parent;

    CommentsManager commentsMgr;

    /**
     * Both objects are stored as Parcelables in the arguments and read back in onCreateDialog.
     */
    public static DialogFragment newInstance(CommentPostData postData, Comment parent) {
        Bundle args = new Bundle();
        args.putParcelable("bundle_comment_postdata", postData);
        args.putParcelable("bundle_comment", parent);
        CommentReplyDialog dialog = new CommentReplyDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_reply_comment, null);


        postData = getArguments().getParcelable("bundle_comment_postdata");
        parent = getArguments().getParcelable("bundle_comment");

        if (parent != null) {

            String title = getString(R.string.reply_to, parent.getDisplayName());

            TextView commentText = (TextView) v.findViewById(R.id.text_comment);
            ImageView commentAvatar = (ImageView) v.findViewById(R.id.avatar);


            commentText.setText(parent.getBody());

            // add some bottom padding below the replied comment text
            commentText.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));

            // One loader serves both the replied comment's avatar and the current user's avatar
            // beside the input.
            ImageLoader imgLoader = new ImageLoader(getActivity());

            imgLoader.loadAvatar(commentAvatar, parent);

            builder.setView(v).setTitle(title);

            editComment = (EditText) v.findViewById(R.id.edit_input);
            sendComment = (ImageView) v.findViewById(R.id.input_send);

            // Disabled at first because the input starts empty; the watcher below keeps it in step
            // with the text, e.g. one typed character enables it and clearing the field disables
            // it again.
            sendComment.setEnabled(false);

            editComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    sendComment.setEnabled(s.length() > 0);
                }
            });
            editComment.setHint(R.string.enter_reply);

            ImageView enterAvatar = (ImageView) v.findViewById(R.id.enter_comment_avatar);

            imgLoader.loadUserAvatar(enterAvatar);



            sendComment.setOnClickListener(view -> {
                String body = editComment.getText().toString();
                // Validation is left to CommentsManager with the post id; an invalid body leaves
                // the dialog open with the text intact.
                if (commentsMgr.isValidComment(body, postData.id)) {
                    // postData is the instance read from the arguments and is filled in place
                    // before it is handed to reply.
                    postData.parent = parent;
                    postData.comment = body;
                    commentsMgr.reply(postData);
                    dismiss();
                }
            });



        }
        else {
            Toast.makeText(getActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            dismiss();
        }

        return builder.create();
    }

}
