package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.social.SocialManager;

/**
 * Offers a user who isn't signed in to create a profile by signing in. The login screen's result
 * goes to the activity, under the login request code.
 */
public class CreateUserProfileDialog extends DialogFragment {
    public static final String TAG = "create_profile";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_profile_title)
                .setMessage(R.string.create_profile_body)
                .setPositiveButton(R.string.sign_in, (dialog, which) -> getActivity().startActivityForResult(
                        new Intent(getActivity(), LoginActivity.class), SocialManager.LOGIN_REQUEST_CODE))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
