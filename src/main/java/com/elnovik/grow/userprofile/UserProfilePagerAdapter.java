package com.elnovik.grow.userprofile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.utilities.CommonUtilities;

/**
 * The three pages of a user's profile: 0 reputation, 1 badges, 2 posts. In a right-to-left layout
 * the order is mirrored, so the first page sits at the last position.
 */
public class UserProfilePagerAdapter extends FragmentPagerAdapter {
    private static final int PAGE_REPUTATION = 0;
    private static final int PAGE_BADGES = 1;
    private static final int PAGE_POSTS = 2;
    private static final int PAGES = 3;

    private final UserProfileActivity activity;
    private final String displayName;
    private final boolean isCurrentUser;
    private boolean pagesMade;

    public UserProfilePagerAdapter(UserProfileActivity activity, FragmentManager fm, String displayName, boolean isCurrentUser) {
        super(fm);
        this.activity = activity;
        this.displayName = displayName;
        this.isCurrentUser = isCurrentUser;
    }

    private int getPage(int position) {
        return CommonUtilities.isRTL() ? PAGES - 1 - position : position;
    }

    @Override
    public Fragment getItem(int position) {
        pagesMade = true;
        switch (getPage(position)) {
            case PAGE_REPUTATION:
                return UserReputationFragment.newInstance(displayName, isCurrentUser);
            case PAGE_BADGES:
                return UserBadgesFragment.newInstance(isCurrentUser);
            default:
                return new UserPostsFragment();
        }
    }

    /**
     * The pages are made at the pager's first layout, which can come after the profile has loaded
     * and been broadcast; pages made then get it again.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pagesMade && activity.getUserProfile() != null) {
            activity.broadcastValues();
        }
        pagesMade = false;
    }

    @Override
    public int getCount() {
        return PAGES;
    }

    /**
     * The plain labels; the activity adds the counts once the profile is loaded.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (getPage(position)) {
            case PAGE_REPUTATION:
                return activity.getString(R.string.reputation);
            case PAGE_BADGES:
                return activity.getString(R.string.badges);
            default:
                return activity.getString(R.string.posts);
        }
    }
}
