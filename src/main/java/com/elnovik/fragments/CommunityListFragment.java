/*
 * Shows one mailbox's soapbox feed in a RecyclerView and mixes in native ads. The feed comes from
 * SoapboxManager.getFeed; each view model the manager accepts becomes a row through
 * ListModelFactory and goes into a SoapboxAdapter, and that adapter is shared with a
 * SoapboxAdConsumer that places ads. onCreate reads the mailbox and registers a broadcast
 * receiver, and onCreateView builds the adapter and listeners and starts the first load. Swipe, a
 * language change, the error retry and becoming visible after more than an hour all call
 * refresh(), which clears the list before fetching. The isVisible flag drives the parent's FAB,
 * the ad consumer's visibility and which consumer the ad manager treats as active.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elnovik.BaseActivity;
import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.LoginIdentity;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.SoapboxAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the soapbox feed for one mailbox, with native ads mixed in through a SoapboxAdConsumer. It
 * also hands its action listener to child views through provideSoapboxListener.
 */
public class CommunityListFragment extends BaseFragment
        implements SoapboxActionListenerProvider {
    private SoapboxAdapter soapboxAdapter;
    private LinearLayoutManager linearLayoutManager;
    private SwipeRefreshLayout swipeToRefresh;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SoapboxActionListener soapboxActionListener;
    private ListModelFactory listModelFactory;
    private SoapboxManager.SoapboxListener soapboxListener;
    private CommunityFragment parentFragment;
    private CommentsManager commentsManager;
    /**
     * Wall-clock milliseconds of the last successful fetch, kept across instance state; it stays 0
     * until a fetch succeeds or a saved value is restored.
     */
    private long fetchTime;
    private String mailbox;
    private DefaultFeedConsumer adConsumer;
    /**
     * Makes sure only one fillAdsRunnable is queued at a time: the scroll listener sets it and the
     * runnable clears it.
     */
    private boolean postedFillRunnable;
    /**
     * Package-private and set in onCreate from managersProvider, so it is null before then.
     */
    SoapboxManager soapboxManager;

    /**
     * Registered in onResume and removed in onPause, so comment events reach it only while the
     * fragment is resumed.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> identities) {
            // The identity picker opens only for a user-started login that returned at least one
            // identity, and only while the fragment is visible.
            if(isUserLogin && identities != null && !identities.isEmpty() && isVisible) {
                ChooseIdentityDialog.newInstance(identities).show(getFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onUserBlocked(String userId) {
            // The base handling runs first, then that author's entries are dropped from the list;
            // the adapter is null until onCreateView has run.
            super.onUserBlocked(userId);
            if(soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(userId);
            }
        }
    };

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver lives from onCreate to onDestroy, so it can fire while the fragment is
            // detached; such events are logged and ignored.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }
            // A font change rebinds every row so the text is drawn again, without fetching data.
            if (intent.getAction().equals("event_font")) {
                if (soapboxAdapter != null) {
                    soapboxAdapter.notifyItemRangeChanged(0, soapboxAdapter.getItemCount());
                }
            }
            // A language change forces a full refetch, which clears the list first.
            if (intent.getAction().equals("event_language_changed")) {
                refresh();
            }
        }
    };
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isVisible) {
                return;
            }
            if (parentFragment != null) {
                // Positive dy (scrolling toward later items) hides the FAB and negative dy shows
                // it; dy of 0 leaves it as it is.
                if (dy > 0) {
                    parentFragment.hideFAB();
                } else if (dy < 0) {
                    parentFragment.showFAB();
                }
            }

            // The ad fill is tried only when the last visible position is a multiple of 5, for
            // example 10 with 2 ads missing, but not 11. Posting delays the fill until after the
            // current scroll pass.
            int lastPos = linearLayoutManager.findLastVisibleItemPosition();
            if (lastPos % 5 == 0 && !postedFillRunnable && adConsumer != null && adConsumer.missingAdsCount() > 0) {
                postedFillRunnable = true;
                recyclerView.post(fillAdsRunnable);
            }
        }
    };

    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // getAdManager casts the activity, so the activity is checked first. The flag is
            // cleared either way so that a later scroll can post the runnable again.
            if(getActivity() != null && getAdManager() != null) {
                getAdManager().fillConsumer(adConsumer);
            }
            postedFillRunnable = false;
        }
    };

    /**
     * The mailbox goes into the arguments so it survives when the fragment is recreated; onCreate
     * reads it back.
     */
    public static CommunityListFragment getInstance(String mailbox) {
        CommunityListFragment fragment = new CommunityListFragment();
        Bundle args = new Bundle();
        args.putString("mailbox", mailbox);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());
        // On recreation the hidden state saved in onSaveInstanceState is applied again, and the
        // last fetch time is restored for the one-hour check.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean("hidden", false);
            if (hidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
            fetchTime = savedInstanceState.getLong("fetchTime", 0L);
        }
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("event_language_changed");
        filter.addAction("event_new_community_entry");
        // Registered with the activity's local broadcast manager and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, filter);
        // The arguments are read without a null check, so the fragment must be created through
        // getInstance.
        mailbox = getArguments().getString("mailbox");
        setHasOptionsMenu(true);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.community;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sign-in item starts login with action type 0 and asks for a result.
        if (item.getItemId() == R.id.menu_sign_in) {
            startSignInActivity(0, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live, container, false);
        swipeToRefresh = v.findViewById(R.id.swipe_view);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.secondary));
        progressBar = v.findViewById(R.id.progress_bar_fragment);
        // The cast assumes the parent is a CommunityFragment. When there is no parent this is
        // null, and the scroll listener checks for that.
        parentFragment = (CommunityFragment) getParentFragment();
        recyclerView = v.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addOnScrollListener(onScrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The consumer is built before the adapter because the adapter takes it in its consumer
        // list; it is then given the adapter back, so each holds the other.
        adConsumer = new SoapboxAdConsumer(getContext(), getAdManager());
        soapboxAdapter = new SoapboxAdapter(getActivity(), managersProvider, Collections.singletonList(adConsumer));
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);
        adConsumer.setAdapter(soapboxAdapter);

        // 16 is converted by getSizeInDp before it is used as the gap between rows.
        int space = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration spaceDecoration = new VerticalSpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceDecoration);
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, ((BaseActivity) getActivity()), getChildFragmentManager(),
                new BaseErrorHandler(getActivity(), recyclerView));
        listModelFactory = new ListModelFactory(((BaseActivity) getActivity()), new ImageLoader(getContext()));
        // This listener is added to soapboxManager at the end of onCreateView and removed in
        // onDestroyView.
        soapboxListener = new BaseSoapboxAdapterListener(mailbox, soapboxAdapter, this, recyclerView);

        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(true);
            refresh();
        });

        // Runs the visibility hint again now that adConsumer exists, so the consumer learns the
        // current visibility and becomes the active consumer if the fragment is shown.
        setUserVisibleHint(isVisible);

        soapboxAdapter.initEmptyModel(new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live));

        // The first load does not force a refresh, so the adapter is not cleared beforehand.
        fetchDataAsync(false);
        soapboxManager.addListener(soapboxListener);
        return v;
    }

    public void startSignInActivity(int actionType, boolean forResult) {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.putExtra("login_activity_action_type", actionType);
        if (forResult) {
            // The login request code identifies this login result in onActivityResult.
            startActivityForResult(i, SocialManager.LOGIN_REQUEST_CODE);
        } else {
            startActivity(i);
        }
    }

    /**
     * Every refresh path uses a forced fetch.
     */
    private void refresh() {
        fetchDataAsync(true);
    }

    private void fetchDataAsync(boolean forceRefresh) {
        // The progress bar shows on every fetch. A forced fetch empties the adapter first, so a
        // failed forced fetch leaves the list empty.
        progressBar.setVisibility(View.VISIBLE);
        if (forceRefresh) {
            soapboxAdapter.clear();
        }

        // doFinally runs stopRefresh after both success and error, and the subscription is added
        // to disposables.
        disposables.add(soapboxManager.getFeed(mailbox, forceRefresh).doFinally(this::stopRefresh)
                .subscribeWith(new DisposableSingleObserver<List<SoapboxViewModel>>() {
                    @Override
                    public void onSuccess(List<SoapboxViewModel> soapboxViewModels) {
                        // fetchTime is updated only on success, so the hour check in
                        // onVisibilityChanged counts from the last good load.
                        fetchTime = System.currentTimeMillis();
                        ArrayList<RecyclerViewModel> recyclerViewModels = new ArrayList<>();
                        for (SoapboxViewModel vm : soapboxViewModels) {
                            // View models that SoapboxManager rejects are dropped before display.
                            // A type with no list model, such as a tip, gives null and is left out.
                            RecyclerViewModel model = soapboxManager.canDisplayViewModel(vm)
                                    ? listModelFactory.createSoapbox(vm, soapboxActionListener) : null;
                            if (model != null) {
                                recyclerViewModels.add(model);
                            }
                        }

                        // The filtered rows replace the adapter's models as one list, and the
                        // recycler is then made visible.
                        soapboxAdapter.setModels(recyclerViewModels);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The list keeps what it had, or stays empty after a forced clear; the
                        // error is shown with a retry.
                        LogUtils.LOGD("Error fetching soapbox entries");
                        // Retry calls refresh, so it also clears the list first.
                        showSnackBar(getString(R.string.error_try_again_later), getString(R.string.retry), v -> refresh());
                    }
                }));
    }

    /**
     * Hides the progress bar at once. Stopping the swipe indicator is posted to the recycler and
     * runs only if the indicator is still spinning.
     */
    public void stopRefresh() {
        progressBar.setVisibility(View.GONE);
        recyclerView.post(() -> {
            if (swipeToRefresh.isRefreshing()) {
                swipeToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Scroll listeners are cleared here, in onDestroy, rather than in onDestroyView;
        // recyclerView still refers to the last view that was created.
        recyclerView.clearOnScrollListeners();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call at the end of onCreateView, so each view registers the
        // listener only once.
        soapboxManager.removeListener(soapboxListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The hidden flag is read back in onCreate, which hides the fragment again through a
        // transaction.
        outState.putBoolean("hidden", isHidden());
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before onCreateView, when adConsumer is still null; the call in
        // onCreateView then repeats it.
        isVisible = isVisibleToUser;
        if (adConsumer != null) {
            adConsumer.setVisible(isVisible);
            if(isVisible) {
                // Only a visible fragment makes its consumer the ad manager's active one.
                NativeAdsManager adsManager = getAdManager();
                if(adsManager != null) {
                    adsManager.setActiveConsumer(adConsumer);
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();
        // Becoming hidden marks engagements as seen. Becoming visible refreshes only when more
        // than one hour has passed by DateTimeUtil.hoursSince.
        if (!isVisible) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        } else {
            if (DateTimeUtil.hoursSince(fetchTime) > 1) {
                refresh();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so comment callbacks stop while the fragment is
        // paused.
        commentsManager.removeListener(commentsListener);
        soapboxAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        commentsManager.addListener(commentsListener);
        soapboxAdapter.onResume();
        // Blocked authors are filtered out again on every resume.
        soapboxAdapter.filterBlocked();
    }

    public NativeAdsManager getAdManager() {
        // Assumes the activity implements NativeAdsManager.INativeAdActivity and uses the first
        // manager in its list.
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    @Override
    public SoapboxActionListener provideSoapboxListener() {
        return soapboxActionListener;
    }

}
