/*
 * Shows either the accounts a given user follows or that user's followers, and lets each row
 * follow or unfollow the listed user. onCreate reads the account and the list choice from the
 * intent and wires up the recycler view and adapter. It then builds one follow/unfollow listener
 * and calls fetchData last. fetchData loads the list off the main thread, wraps each identity in a
 * row model that carries the shared listener, and hands the rows to the adapter. Every
 * subscription is added to the inherited disposables container.
 */
package com.elnovik;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.elnovik.connection.NetworkService;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class FollowersFollowingActivity extends BaseActivity {

    private static final String TAG = FollowersFollowingActivity.class.getCanonicalName();

    private LoginIdentity loginIdentity;
    private BaseRecyclerViewAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private boolean isCurrentUser;
    /**
     * Read once from the intent extra bundle_isfollowing, defaulting to false: true loads the
     * accounts this user follows, false loads its followers.
     */
    private boolean isFollowing;
    private UserProfileManager userProfileManager;
    private UserFollowListModel.ActionListener actionListener;
    private ImageLoader imageLoader;

    /**
     * Set by the inject call in onCreate and null before it, so nothing may use it earlier.
     */
    @Inject
    NetworkService networkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs right after super.onCreate so networkService is set before fetchData uses
        // it at the end of this method.
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
        setContentView(R.layout.activity_base_list);
        userProfileManager = UserProfileManager.getInstance(this);

        UIUtils.initToolbar(this, getToolbar(), 0, true);

        imageLoader = new ImageLoader(this);
        // The intent must carry a LoginIdentity under bundle_id; without it this is null and the
        // userName read on the next line throws.
        loginIdentity = getIntent().getParcelableExtra("bundle_id");
        isCurrentUser = CommentsManager.isCurrentUser(loginIdentity.userName);

        isFollowing = getIntent().getBooleanExtra("bundle_isfollowing", false);

        EmptyViewData emptyViewData = new EmptyViewData(this, R.string.nothing_here,
                0, R.drawable.icon_sad_face);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new BaseRecyclerViewAdapter(this);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);

        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false); //Removes blinking images when the content is updated in one of the recyclerView items.

        FeedBundle feedBundle = new FeedBundle.Builder()
                .withContext(this)
                .withBaseAdapter(adapter)
                .withRecyclerView(recyclerView)
                .withEmptyViewData(emptyViewData).build();


        feedBundle.setDecorations(false, true);

        // A single listener instance is shared by every row model, so a tap on any row's button
        // calls back here with that row's identity.
        actionListener = new UserFollowListModel.ActionListener() {
            @Override
            public void onFollow(final LoginIdentity loginIdentity) {
                disposables.add(userProfileManager.followUser(loginIdentity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                            @Override
                            public void onSuccess(@NonNull ResponseBody responseBody) {
                                // The row is looked up by the identity's hashCode as the adapter
                                // ID; if no row matches, for example because the list was replaced
                                // after the tap, indexOfID gives -1 and nothing is redrawn.
                                int idx = adapter.indexOfID(loginIdentity.hashCode());
                                if (idx != -1) {
                                    adapter.notifyItemChanged(idx);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                LogUtils.LOGIP(TAG, "Error following user %s", e.getMessage());
                                adapter.notifyChanged(UserFollowListModel.class); // Reset the view back to its state before the request
                                Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                            }
                        }));
            }

            @Override
            public void onUnfollow(final LoginIdentity loginIdentity) {
                // Mirrors onFollow with the unfollow request: success redraws only the matching
                // row, and failure redraws all follow rows and shows the same snackbar.
                disposables.add(userProfileManager.unfollowUser(loginIdentity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                            @Override
                            public void onSuccess(@NonNull ResponseBody responseBody) {
                                int idx = adapter.indexOfID(loginIdentity.hashCode());
                                if (idx != -1) {
                                    adapter.notifyItemChanged(idx);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                LogUtils.LOGIP(TAG, "Error un-following user %s", e.getMessage());
                                adapter.notifyChanged(UserFollowListModel.class); // Reset the view back to its state before the request
                                Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                            }
                        }));
            }
        };

        fetchData();
    }

    /**
     * Each call shows the progress bar, builds one request and replaces the adapter's rows with
     * its result; onCreate calls it once.
     */
    private void fetchData() {
        showProgressBar();
        Observable<List<LoginIdentity>> observable;

        // For example, with isFollowing true it calls getFollowing with the network name and the
        // encoded user name and keeps only the response's following list; with false it calls
        // getFollowers and keeps followers.
        if (isFollowing)
            observable = networkService.getFollowing(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
                    .map(getFollowingFollowersResponse -> getFollowingFollowersResponse.following);
        else
            observable = networkService.getFollowers(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
                    .map(getFollowingFollowersResponse -> getFollowingFollowersResponse.followers);

        // The request runs on the IO scheduler and results arrive on the main thread because
        // onNext and onError touch the adapter; doFinally hides the progress bar after completion,
        // error or disposal alike.
        disposables.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> hideProgressBar())
                .subscribeWith(new DisposableObserver<List<LoginIdentity>>() {
                    @Override
                    public void onNext(@NonNull List<LoginIdentity> loginIdentities) {
                        // Each emitted list replaces the adapter's models wholesale, so a later
                        // emission overwrites the earlier rows instead of appending to them.
                        ArrayList<RecyclerViewModel> models = new ArrayList<>();
                        for (final LoginIdentity identity : loginIdentities) {
                            final UserFollowListModel model = new UserFollowListModel(FollowersFollowingActivity.this,
                                    identity, actionListener, imageLoader);
                            models.add(model);
                        }
                        adapter.setModels(models);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtils.LOGIP(TAG, "Error fetching user following/followers: %s", e.getMessage());
                        // On failure no rows are set and the empty view configured in onCreate is
                        // shown instead.
                        adapter.showEmptyView();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    public void showProgressBar() {
        // findViewById returns null when the layout has no progress_bar view, so both progress
        // helpers then do nothing instead of throwing.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, mapping to back navigation; the method returns true
        // for every item, so no selection is passed on to the superclass.
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }
}
