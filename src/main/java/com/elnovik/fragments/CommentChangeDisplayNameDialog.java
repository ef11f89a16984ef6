/*
 * Lets the user pick a new comment display name in an alert dialog. A listener is registered with
 * CommentsManager for the fragment's whole lifetime; pressing OK calls changeDisplayName on a
 * background thread, and the outcome comes back through that listener. Success hides the keyboard
 * and dismisses, while a name-in-use error shows an animated message and leaves the dialog open
 * for another try. OK is enabled only while the typed name has at least three characters.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.UIUtils;

public class CommentChangeDisplayNameDialog extends DialogFragment{

    public static final String TAG = "change_dis";

    private EditText mNicknameEdit;
    private TextView errorView;

    CommentsManager commentsMgr;

    /**
     * Hides keyboard.
     */
    public void hideKeyboard() {
        // Uses the nickname field's window token, so it needs mNicknameEdit, which onCreateDialog
        // assigns.
        InputMethodManager im = (InputMethodManager)
                getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mNicknameEdit.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commentsMgr = CommentsManager.getInstance(getActivity());
        // Added here and removed in onDestroy, so results of a name change arrive for as long as
        // the fragment exists.
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }

    /**
     * Extends BaseCommentListener so only the two callbacks this dialog reacts to are overridden.
     */
    private CommentsManager.CommentsListener commentsListener  = new CommentsManager.BaseCommentListener() {
        @Override
        public void onDisplayNameChanged(String newDisplayName) {
            hideKeyboard();
            CommentChangeDisplayNameDialog.this.dismiss();
        }

        @Override
        public void onError(int error, Object... payload) {
            // error code 3: the requested nickname is already in use
            if (error == 3 && payload != null &&
                    payload[0] instanceof String) {
                // The rejected name is echoed in the message: a failed "bob" fills
                // error_nickname_in_use with "bob".
                String failedDisplayName = (String) payload[0];

                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_nickname_in_use, failedDisplayName));
                // Starts the animator returned by UIUtils.nope on the error text to draw attention
                // to it.
                UIUtils.nope(errorView).start();

            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_change_display_name, null);

        errorView = (TextView) v.findViewById(R.id.text_error);

        // set initial visibilities
        errorView.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        mNicknameEdit = (EditText) v.findViewById(R.id.change_nickname);

        // Re-checks the length after every edit so OK tracks the text; updatePositiveButton reads
        // the button through getDialog(), which returns this AlertDialog once the user can type.
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                updatePositiveButton();
            }
        });

        builder.setView(v)
                .setTitle(R.string.choose_nickname)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel keeps the default auto-dismiss and only hides the keyboard first.
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                    }
                });

        AlertDialog dialog = builder.create();

        // override the click listener for the positive button, so the dialog does not close
        // automatically, which allows users to still fix an incorrect change name.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // OK starts as the name typed so far allows; text changes update it from then on.
                b.setEnabled(isValidNickname());
                // Replacing the button's own click handling keeps the dialog open after OK; it
                // closes only through onDisplayNameChanged.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is read on the main thread before the task starts, so the
                        // background work never touches the EditText.
                        final String name = mNicknameEdit.getText().toString();
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                commentsMgr.changeDisplayName(name);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });

        return dialog;
    }

    private void updatePositiveButton() {
        boolean enable = isValidNickname();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * Length must exceed 2: "ab" disables OK, "abc" enables it; spaces count as characters.
     */
    public boolean isValidNickname() {
        return mNicknameEdit.getText().toString().length() > 2;
    }
}
