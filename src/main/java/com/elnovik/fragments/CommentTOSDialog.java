package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;

/**
 * Asks the user to accept the terms of service for commenting and posting. Accepting sends it to
 * the server; then the refused comment action and the community retries run again.
 */
public class CommentTOSDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.tos_title)
                .setMessage(R.string.tos_body)
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    final SoapboxManager soapboxManager = activity instanceof BaseActivity
                            ? ((BaseActivity) activity).getManagerProvider().getSoapboxManager()
                            : null;
                    CommentsManager.getInstance(activity).acceptTermsOfService(() -> {
                        if (soapboxManager != null) {
                            soapboxManager.executePendingRetries();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
