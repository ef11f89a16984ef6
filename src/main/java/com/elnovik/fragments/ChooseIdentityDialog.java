/*
 * Builds a list dialog from the identities held in its arguments, and picking a row hands that
 * identity to the shared CommentsManager's chooseIdentity. The identities travel as Parcelables in
 * the argument bundle, so the dialog must be created through newInstance; without arguments,
 * getArguments() in onCreateDialog is null.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;

import java.util.ArrayList;

/**
 * Lets the user pick which of the account's identities to use after a login.
 */
public class ChooseIdentityDialog extends DialogFragment {

    public static ChooseIdentityDialog newInstance(ArrayList<LoginIdentity> identities) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("identities", identities);
        ChooseIdentityDialog dialog = new ChooseIdentityDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The labels array is indexed like this list, so the clicked position in the listener
        // below picks the identity shown on that row.
        final ArrayList<LoginIdentity> identities = getArguments().getParcelableArrayList("identities");
        String[] labels = new String[identities.size()];
        for (int i = 0; i < labels.length; i++) {
            LoginIdentity identity = identities.get(i);
            // Each row is the identity's display name and network name, put into the
            // identity_label string.
            labels[i] = getString(R.string.identity_label, identity.displayName, identity.networkName);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_identity)
                .setItems(labels, (dialog, which) ->
                        CommentsManager.getInstance(getActivity()).chooseIdentity(identities.get(which)))
                .create();
    }
}
