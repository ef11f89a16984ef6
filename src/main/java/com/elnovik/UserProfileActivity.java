/*
 * Shows one user's profile, built from the name, network, display name and server key passed as
 * intent extras. onCreate sets up the toolbar, a tabbed pager, the tagline, display name, avatar
 * and follow counters. onStart then starts an AsyncTask for the profile and posts, but only when
 * no profile is held yet. Results come back through onSuccess or onError. On success they are
 * broadcast locally and used to label the tabs. The profile is kept in the saved-state bundle
 * under "bundle_up", so a recreated activity reuses it instead of fetching again. Follow counts
 * and follow or unfollow requests run as Rx streams added to the inherited disposables collection.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CreateUserProfileDialog;
import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.UserProfileAndPostsTask;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;

import okhttp3.ResponseBody;

/**
 * Acting as its own TaskListener lets the profile task report back through onSuccess and onError
 * on this instance.
 */
public class UserProfileActivity extends BaseActivity implements TaskListener<UserProfileAndPostsTask.Response> {
    private static final String TAG = UserProfileActivity.class.getCanonicalName();

    private ContentLoadingProgressBar mProgressBar;
    private ImageView mProfileBackground;
    private ImageView mAvatar;
    private Toolbar mToolbar;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TextView tagline;
    /**
     * Stays null until the task succeeds or a saved copy is restored. onStart uses null as its
     * signal to fetch.
     */
    private UserProfile userProfile;
    /**
     * Holds the most recently started task so onStop can cancel it. Each retry replaces it.
     */
    private UserProfileAndPostsTask task;
    private String userName;
    private String displayName;
    private String serverKey;
    private String networkName;
    private UserProfileManager manager;
    /**
     * Built once in onCreate from the extras. It is the identity passed to every follow query and
     * request below.
     */
    private LoginIdentity loginIdentity;
    /**
     * Set from the fetched following list. Follow requests never change it.
     */
    private int followersCount;
    /**
     * Set from the fetched followers list, then moved up or down locally after each successful
     * follow or unfollow.
     */
    private int followingCount;
    protected TextView followTextCTA;
    protected TextView followersText;
    protected TextView followingText;
    private ArrayList<SoapboxEntry> userPosts;
    /**
     * Computed once in onCreate. It decides tagline editing, the follow button, badge counting and
     * which analytics are sent.
     */
    private boolean isCurrentUser;

    /**
     * Added in onStart and removed in onStop, so display-name changes update the header only while
     * the activity is started.
     */
    private final CommentsManager.CommentsListener displayNameListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onDisplayNameChanged(String newDisplayName) {
            ((TextView) findViewById(R.id.text_display_name)).setText(newDisplayName);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg));

        // All four extras may be absent and then stay null. The identity and the task receive them
        // as they are.
        displayName = getIntent().getStringExtra("bundle_display_name");
        networkName = getIntent().getStringExtra("bundle_network_name");
        userName = getIntent().getStringExtra("bundle_username");
        serverKey = getIntent().getStringExtra("bundle_server_key");

        // mark current user
        isCurrentUser = CommentsManager.isCurrentUser(userName);

        // Must be filled before initFollowTexts runs further down, because the follow counts and
        // follow state are queried with it.
        loginIdentity = new LoginIdentity();
        loginIdentity.userName = userName;
        loginIdentity.networkName = networkName;
        loginIdentity.displayName = displayName;
        loginIdentity.serverKey = serverKey;

        manager = UserProfileManager.getInstance(this);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // A transparent status bar lets the collapsing header show behind it on Lollipop and
        // later.
        if (UIUtils.isLollipopAndAbove())
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new UserProfilePagerAdapter(this, getSupportFragmentManager(), displayName, isCurrentUser));
        // An offscreen limit of 2 keeps the pages within two positions of the current one alive,
        // so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);

        // open the badges tab when requested by the caller
        boolean shouldShowBadges = getIntent().getBooleanExtra("showBadges", false);
        // The badges request takes priority over the right-to-left default. With that flag set,
        // position 1 is shown even in RTL layouts.
        if (shouldShowBadges) {
            // The extra is removed so later reads of this intent no longer ask for the badges tab.
            getIntent().removeExtra("showBadges");
            int BADGES_TAB_POSITION = 1;
            viewPager.setCurrentItem(BADGES_TAB_POSITION);
        } else if(CommonUtilities.isRTL()) {
            // In RTL the tab order is mirrored, so the last position holds the first logical page.
            // updateTabsTexts uses the same mapping.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The first position is never logged. Position 1 uses the "points" event name and
                // every later position uses "badges". The Self parameter records whether the
                // viewer owns the profile.
                if (position > 0) {
                    AnalyticsManager.log(String.format("User profile %1$s opened",
                            position == 1 ? "points" : "badges"),
                            new EventParameter[]{EventParameter.from("Self", isCurrentUser)});
                }
                // Sent on every page selection, including the first position, so any local
                // receiver can react to tab changes.
                Intent i = new Intent("ACTION_PAGE_SELECT");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        });

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.parseColor("#FFFFFF"));

        tagline = findViewById(R.id.text_user_tagline);
        tagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps from visitors do nothing. Only the profile owner gets the edit dialog.
                if (isCurrentUser) {
                    // Starts empty so the dialog still opens before the profile has loaded.
                    String existingTagline = "";
                    if (userProfile != null) {
                        existingTagline = userProfile.tagline;
                    }
                    EditTaglineDialog.newInstance(existingTagline).show(getSupportFragmentManager(), "EditTaglineDialog");
                }
            }
        });

        TextView displayNameText = findViewById(R.id.text_display_name);
        displayNameText.setText(displayName);
        // On the own profile a signed-in user changes their name; one who isn't is offered to sign in.
        if (TextUtils.equals(userName, CommentsManager.getUserName())) {
            if (CommentsManager.isLoggedIn()) {
                displayNameText.setOnClickListener(v -> new CommentChangeDisplayNameDialog()
                        .show(getSupportFragmentManager(), CommentChangeDisplayNameDialog.TAG));
            } else if (savedInstanceState == null) {
                new CreateUserProfileDialog().show(getSupportFragmentManager(), CreateUserProfileDialog.TAG);
            }
        }
        mAvatar = findViewById(R.id.user_avatar);

        ImageLoader imageLoader = new ImageLoader(this);
        // The avatar is requested by network and username only. It does not wait for the profile
        // task.
        imageLoader.loadUserAvatar(mAvatar, networkName, userName);

        mProfileBackground = findViewById(R.id.profile_bg);
        // Blends the primary color over the header background using OVERLAY mode.
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);
        mProgressBar = findViewById(R.id.progress);

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setScrimsShown(true);
        collapsingToolbarLayout.setTitleEnabled(false);

        // Has to run after isCurrentUser, loginIdentity and manager are set, because it reads all
        // three.
        initFollowTexts();

        // After a restore, the tagline and tab labels are refreshed from the saved profile.
        // Because userProfile is then non-null, onStart skips the network fetch.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            if (userProfile != null) updateTagline(userProfile.tagline);
            updateTabsTexts();
        }
    }

    @Override
    protected Toolbar getToolbar() {
        // Looked up lazily and cached, because onCreate, the snackbars and the superclass may call
        // this before or after setup. It returns null if the layout has no toolbar.
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar, then runs the task on the shared thread pool so it does not queue
     * behind other AsyncTasks on the default serial executor. This activity is passed as the
     * listener.
     */
    void fetchDataAsync() {
        mProgressBar.show();
        task = new UserProfileAndPostsTask(this, networkName, serverKey, userName, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the profile is saved. The key must match the one read back in onCreate.
        if (userProfile != null)
            outState.putParcelable("bundle_up", userProfile);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) may interrupt the running task. If the profile was still null, onStart
        // starts a new fetch when the user returns.
        CommentsManager.getInstance(this).removeListener(displayNameListener);
        if (task != null) task.cancel(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommentsManager.getInstance(this).addListener(displayNameListener);
        // A restored or already loaded profile only needs the spinner hidden. Nothing is
        // refetched.
        if (userProfile == null) {
            fetchDataAsync();
        } else {
            mProgressBar.hide();
        }
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Sends the profile on action "EVENT_UP_DATA" and the posts on action "bundle_sp_entries",
     * both through the local broadcast manager. Either value may be null.
     */
    public void broadcastValues() {
        Intent intent = new Intent("EVENT_UP_DATA");
        intent.putExtra("bundle_up", userProfile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Intent postsIntent = new Intent("bundle_sp_entries");
        postsIntent.putParcelableArrayListExtra("bundle_sp_entries", userPosts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(postsIntent);
    }

    /**
     * Logical index 0 shows total points, 1 the visible badge count and 2 the post count. In RTL,
     * logical index i maps to position count-1-i. With three tabs, i=0 labels position 2. A tab
     * whose data is missing keeps its current text.
     */
    public void updateTabsTexts() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (CommonUtilities.isRTL()) {
                    tab = tabLayout.getTabAt(tabLayout.getTabCount() - 1 - i);
                }
                if (null != tab) {
                    if (i == 0 && (userProfile != null)) {
                        Spannable sb = UIUtils.getTitleSubtitleSpannable(String.valueOf(userProfile.totalPoints),
                                getString(R.string.reputation), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(sb);
                    }
                    if (i == 1 && (userProfile != null && userProfile.badges != null)) {
                        int badgesCount = 0;
                        for (Badge badge : userProfile.badges) {
                            // A badge counts only if at least level 1 is owned. Superfan badges
                            // also need their subsystem to be allowed. Dusty badges count only for
                            // the owner. For example, 3 owned normal badges with 1 dusty shows 3
                            // to the owner and 2 to a visitor.
                            if (badge.ownedLevel >= 1) {
                                if (badge.isSuperFan()) { // check superfan subsystem enabled, then only show
                                    if (manager.canShowSuperfanBadge(badge.getSubsystem())) {
                                        if (isCurrentUser) {
                                            badgesCount += 1;
                                        } else {
                                            if (!badge.dusty) {
                                                badgesCount += 1;
                                            }
                                        }
                                    }
                                } else {
                                    if (isCurrentUser) {
                                        badgesCount += 1;
                                    } else {
                                        if (!badge.dusty) {
                                            badgesCount += 1;
                                        }
                                    }
                                }
                            }
                        }
                        Spannable sb = UIUtils.getTitleSubtitleSpannable(String.valueOf(badgesCount),
                                getString(R.string.badges), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(sb);
                    }
                    // Counts every post in the list, with no filtering.
                    if (i == 2 && userPosts != null) {
                        Spannable sb = UIUtils.getTitleSubtitleSpannable(String.valueOf(userPosts.size()),
                                getString(R.string.posts), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(sb);
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(UserProfileAndPostsTask.Response result) {
        // The profile is stored before broadcasting and labeling, because both read the fields.
        // The tagline is applied last, from the new profile.
        userProfile = result.userProfile;
        userPosts = result.posts;
        broadcastValues();
        updateTabsTexts();
        mProgressBar.hide();
        updateTagline(userProfile.tagline);
    }

    /**
     * The new text is also written into the profile, so saved state and the edit dialog see it. If
     * the profile is not loaded yet, only the view changes.
     */
    public void updateTagline(String tagline) {
        if (userProfile != null) {
            userProfile.tagline = tagline;
        }
        if (isCurrentUser) {
            // The owner keeps a visible, empty field with a hint so it stays tappable for editing.
            if (!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else {
                this.tagline.setText("");
                this.tagline.setHint(getString(R.string.tagline_hint));
            }
        } else {
            if (!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else {
                // For visitors an empty tagline is made INVISIBLE rather than GONE, so the header
                // layout keeps its space.
                this.tagline.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initFollowTexts() {
        followersText = findViewById(R.id.text_followers);
        followingText = findViewById(R.id.text_following);
        followTextCTA = findViewById(R.id.text_follow);
        // In a foreign-language locale all follow views are hidden, and the counts are never
        // fetched.
        if (LocaleManager.getInstance().isForeignLanguage()) {
            followersText.setVisibility(View.GONE);
            followingText.setVisibility(View.GONE);
            followTextCTA.setVisibility(View.GONE);
        } else {
            followersText.setVisibility(View.VISIBLE);
            followingText.setVisibility(View.VISIBLE);
            followTextCTA.setVisibility(View.VISIBLE);
            // "-" is a placeholder until fetchFollowCount delivers numbers. It stays if that fetch
            // fails.
            followersText.setText(UIUtils.getTitleSubtitleSpannable("-", getString(R.string.followers), true, 1.5f));
            followingText.setText(UIUtils.getTitleSubtitleSpannable("-", getString(R.string.following), true, 1.5f));

            fetchFollowCount();

            // The followers screen gets a fresh identity copy, while the following screen gets the
            // shared loginIdentity instance.
            followersText.setOnClickListener(v -> AppNavigator.startFollowersActivity(UserProfileActivity.this, createLoginIdentity()));

            followingText.setOnClickListener(v -> AppNavigator.startFollowingActivity(UserProfileActivity.this, loginIdentity));

            if (isCurrentUser) {
                followTextCTA.setVisibility(View.GONE);
            } else {
                followTextCTA.setVisibility(View.VISIBLE);
                UIUtils.tintDrawables(followTextCTA, Color.WHITE);
                // Read once to set the initial button state. The click handler reads it again so
                // repeated taps toggle against the current state.
                boolean isFollowing = manager.isFollowingUser(loginIdentity);
                followTextCTA.setOnClickListener(v -> {
                    // The button is greyed before the request starts. The success or error
                    // callbacks then set its final state.
                    followTextCTA.setBackground(UIUtils.getRoundedCornerDrawable(UserProfileActivity.this, R.color.dark_gray, 4));
                    boolean isFollowingNow = manager.isFollowingUser(loginIdentity);
                    if (isFollowingNow) {
                        doUnfollow();
                    } else {
                        doFollow();
                    }
                });
                BindingHelper.updateFollowCTA(followTextCTA, isFollowing);
            }
        }
    }

    /**
     * Builds a new identity with the same four fields as loginIdentity, so callers can change it
     * without touching the shared one.
     */
    private LoginIdentity createLoginIdentity() {
        LoginIdentity li = new LoginIdentity();
        li.networkName = networkName;
        li.displayName = displayName;
        li.userName = userName;
        li.serverKey = serverKey;
        return li;
    }

    private void fetchFollowCount() {
        // zip waits for both list streams and pairs their sizes as (following, followers). For
        // example, lists of 4 and 10 give the pair (4, 10). A null element in the pair falls back
        // to 0.
        disposables.add(
                Observable.zip(manager.getFollowing(loginIdentity), manager.getFollowers(loginIdentity),
                        (following, followers) -> {
                            int followingAllCount = following.size();
                            int followersAllCount = followers.size();
                            return Pair.create(followingAllCount, followersAllCount);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Pair<Integer, Integer>>() {
                            @Override
                            public void onNext(@NonNull Pair<Integer, Integer> pair) {
                                followingCount = pair.first == null ? 0 : pair.first;
                                followersCount = pair.second == null ? 0 : pair.second;
                                followingText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followingCount), getString(R.string.following), true, 1.5f));
                                followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));

                                // log follow count users property if current user
                                if (isCurrentUser) {
                                    // Only the owner's counts are recorded as analytics user
                                    // properties.
                                    AnalyticsManager.setUserProperty("Followers count", String.valueOf(followersCount));
                                    AnalyticsManager.setUserProperty("Following count", String.valueOf(followingCount));
                                }
                            }

                            // Errors are ignored, so the "-" placeholders remain and both counters
                            // keep their previous values.
                            @Override
                            public void onError(@NonNull Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        })
        );
    }

    /**
     * On success the follower count is raised by one locally instead of refetched, for example 10
     * becomes 11. On failure the button goes back to "not following" and a toolbar snackbar is
     * shown.
     */
    public void doFollow() {
        disposables.add(
                manager.followUser(loginIdentity).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(@NonNull ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        followersCount++;
                        followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtils.LOGIP(TAG, "Error following user %s", e.getMessage());
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                })
        );
    }

    public void doUnfollow() {
        disposables.add(
                manager.unfollowUser(loginIdentity).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(@NonNull ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        // Clamped so a count already at 0 shows 0 instead of -1.
                        followersCount--;
                        if (followersCount < 0) {
                            followersCount = 0;
                        }
                        followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtils.LOGIP(TAG, "Error un-following user %s", e.getMessage());
                        // A failed unfollow puts the button back to "following", since the state
                        // did not change.
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                })
        );
    }

    @Override
    public void onError() {
        // Called when the profile task fails. The retry action runs fetchDataAsync again, which
        // starts a new task and shows the spinner.
        mProgressBar.hide();
        Snackbar.make(getToolbar(), R.string.unknown_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, v -> fetchDataAsync())
                .setActionTextColor(Color.WHITE)
                .show();
    }

    /**
     * Passes activity results on to the SocialManager.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
