/*
 * Shows a single-line text field prefilled with the tagline from the arguments. OK passes the
 * trimmed text to the static updateTagline, which calls UserProfileManager and reports back
 * through the activity. updateTagline holds only the activity, not the fragment, because the
 * request finishes after the dialog has closed.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;

/**
 * Edits the user's own tagline. The new tagline is sent to the server and, once accepted, shown on
 * the hosting UserProfileActivity.
 */
public class EditTaglineDialog extends DialogFragment {

    /**
     * The tagline travels in the argument bundle so it survives recreation; a null tagline leaves
     * the field empty.
     */
    public static EditTaglineDialog newInstance(String tagline) {
        Bundle arguments = new Bundle();
        arguments.putString("tagline", tagline);
        EditTaglineDialog dialog = new EditTaglineDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(R.string.tagline_edit_hint);
        input.setSingleLine(true);
        String tagline = getArguments().getString("tagline");
        if (tagline != null) {
            input.setText(tagline);
            // Puts the cursor at the end: for "Hello" it sits after the fifth character.
            input.setSelection(tagline.length());
        }
        FrameLayout container = new FrameLayout(getContext());
        int padding = CommonUtilities.getSizeInDp(getContext(), 20);
        // The top padding is half the side padding (20 and 10), and there is none at the bottom.
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        return new AlertDialog.Builder(getContext())
                .setView(container)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read at click time, and the text is trimmed, so " hi "
                        // is sent as "hi".
                        updateTagline(getActivity(), input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The answer arrives off the main thread, after this dialog is gone, so it goes to the activity
     * on its UI thread. An empty tagline is not sent.
     */
    private static void updateTagline(final Activity activity, String tagline) {
        // Without an activity there is nowhere to show the result, so no request is made.
        if (activity == null) {
            return;
        }
        UserProfileManager.getInstance(activity).updateUserTagline(tagline, new TaskListener<String>() {
            @Override
            public void onSuccess(final String result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the request ran, the activity may have finished or may not be a
                        // profile screen; in either case the result is not shown.
                        if (activity instanceof UserProfileActivity && !activity.isFinishing()) {
                            ((UserProfileActivity) activity).updateTagline(result);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.error_try_again_later, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
