package com.elnovik.grow.userprofile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.elnovik.fragments.BaseFragment;
import com.elnovik.model.UserProfile;

/**
 * A page of the profile screen. The profile arrives with the EVENT_UP_DATA broadcast of
 * UserProfileActivity and is kept across recreation; each arrival binds the page anew.
 */
public abstract class ProfilePageFragment extends BaseFragment {
    protected UserProfile userProfile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
        }
    }

    @Override
    protected void addEventActions(IntentFilter intentFilter) {
        intentFilter.addAction("EVENT_UP_DATA");
    }

    @Override
    protected void handleEvent(String action, Intent intent) {
        if ("EVENT_UP_DATA".equals(action)) {
            UserProfile profile = intent.getParcelableExtra("bundle_up");
            if (profile != null) {
                userProfile = profile;
                bind();
            }
        }
    }

    protected abstract void bind();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (userProfile != null) {
            outState.putParcelable("bundle_up", userProfile);
        }
    }
}
