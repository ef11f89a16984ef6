/*
 * Asks the user what to do with an unfinished answer when they leave the composer. Option 0 saves
 * the text in the host activity's edit_body field as the draft, option 1 saves an empty draft, and
 * either choice then closes the host activity. Any other option only dismisses the dialog. The
 * question and answer ids come from the arguments that newInstance sets.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

import javax.inject.Inject;

public class DismissAnswerComposeDialog extends BaseDialogFragment {

    @Inject
    SoapboxManager soapboxManager;

    public static DismissAnswerComposeDialog newInstance(long parentId, long itemID) {
        Bundle args = new Bundle();
        args.putLong("parent_id", parentId);
        args.putLong("itemID", itemID);
        DismissAnswerComposeDialog fragment = new DismissAnswerComposeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The SoapboxManager must be injected before the dialog is built, because the click
        // handler uses it.
        ElnoVikApplication.getInstance().getAppComponent().inject(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setItems(R.array.dismiss_compose_answer_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean shouldExit = false;
                if(which == 0) {
                    // Reads the field from the host activity, so that activity must contain
                    // edit_body.
                    EditText editText = getActivity().findViewById(R.id.edit_body);
                    String message = editText.getText().toString();
                    soapboxManager.saveAnswerDraft(message, getQuestionID(), getAnswerID());
                    shouldExit = true;
                } else if(which == 1) {
                    soapboxManager.saveAnswerDraft("", getQuestionID(), getAnswerID());
                    shouldExit = true;
                }

                dismiss();
                if(shouldExit) {
                    getActivity().finish();
                }

            }
        }).create();
        alertDialog.show();
        return alertDialog;
    }

    private long getQuestionID() {
        // Gives -1 when the argument is missing, which happens only if the dialog was not made
        // through newInstance.
        return getArguments().getLong("parent_id", -1L);
    }

    private long getAnswerID() {
        return getArguments().getLong("itemID", -1L);
    }

}
