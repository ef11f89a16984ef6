/*
 * Shows one related item in a RecyclerView with its metadata, comments and three kinds of native
 * ads, and handles the actions a reader takes on those comments. onCreateView reads the item from
 * the local database, or loads its cluster in a background task when it is absent, then fills the
 * ItemViewAdapter and calls fetchExtras, which fetches metadata and cluster comments unless
 * metadata was restored from saved state. Once comments arrive, a main-thread Handler re-fetches
 * them every 30 seconds while the page is visible, and onStop cancels pending tasks and clears the
 * Handler. The flag set by setUserVisibleHint decides whether this page's ad consumers are active
 * and whether ads are filled. Comment events from CommentsManager, and local broadcasts for font
 * size, read or tagged state and language change, update the adapter in place.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.GetItemViewExtrasTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.TaskListener2;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class ItemViewFragment extends Fragment implements CommentViewActionListener,
        CommentActionListenerProvider {

    public static String TAG = "ItemView";

    /**
     * Interval between comment re-fetches, 30000 ms or 30 seconds; it is used both for the first
     * post in handleComments and for every repost inside fetchCommentsRunnable.
     */
    private static final long RE_FETCH_COMMENTS_DELAY_MILLS = 30000;

    /**
     * Current font step; changeFont and updateTextSize reload it from the "font_size_item"
     * preference before using it, so this field is only a cached copy.
     */
    int fontIncrement;

    private Handler mHandler;

    private ImageLoader imageLoader;

    private Animation extra_zoom_in_animation;

    private PopupWindow popup;

    private ProgressBar progress;
    private RecyclerView recyclerView;
    private ItemViewAdapter adapter;
    private RelatedItems relatedItem;
    private ItemViewActionListener itemViewActionListener;
    /**
     * Set once metadata is in hand, from the extras task or from saved state; scrollToComment only
     * acts when this and commentsFetched are both true.
     */
    private boolean fetchedMetadata;
    /**
     * Mirrors the last setUserVisibleHint value and gates comment polling, ad filling, the
     * open-item analytics event and the connection-error snackbar.
     */
    private boolean isVisible;
    private GetItemViewExtrasTask itemExtrasTask;
    private GetSingleClusterTask singleClusterTask;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private DetailedAdConsumerV2 detailedAdConsumer;
    private FullContentAdConsumer fullContentAdConsumer;
    private boolean isShowingCluster;
    /**
     * Server id read from the arguments; comment events from CommentsManager are matched against
     * it and the comments task is keyed by it.
     */
    private long relatedId;
    private CommentsManager commentsMgr;
    private GetClustersCommentsTask commentsTask;
    private ItemMetadata metadata;
    private boolean commentsFetched;
    /**
     * Polling loop: it re-fetches comments only while the page is visible, but reposts itself
     * every time, so it keeps ticking until onStop or a language-change broadcast removes all
     * Handler callbacks.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible)
                fetchComments();
            mHandler.postDelayed(this, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    };

    /**
     * Stores the three values in the arguments Bundle that onCreateView and scrollToComment read
     * back; -1 as commentId is the value scrollToComment treats as no pending comment.
     */
    public static ItemViewFragment getInstance(long relatedItemId, boolean isShowingCluster, long commentId) {
        ItemViewFragment fragment = new ItemViewFragment();
        Bundle args = new Bundle();
        args.putLong("bundle_rel_item_id", relatedItemId);
        args.putBoolean("bundle_showing_cluster", isShowingCluster);
        args.putLong("bundle_comment_id", commentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The receiver is registered here and unregistered in onDestroy, so font, read, tag and
        // language broadcasts reach this fragment for its whole lifetime, even while stopped.
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_language_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                filter);
        // Shared comments manager; commentsListener is attached to it in onStart and detached in
        // onStop.
        commentsMgr = CommentsManager.getInstance(getActivity());
        imageLoader = new ImageLoader(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving metadata lets a recreated fragment show it without running the extras task again.
        if (metadata != null) {
            outState.putParcelable("bundle_item_metadata", metadata);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as ItemViewActionListener for the adapter and analytics; an
        // activity that does not implement it fails at attach time with a more descriptive
        // ClassCastException.
        try {
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " This fragment activity must implement ReadOnWebListener ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_view, container, false);

        // Bound to the main looper so fetchCommentsRunnable runs on the UI thread, where the
        // adapter can be touched.
        mHandler = new Handler(Looper.getMainLooper());

        this.fontIncrement = SharedPreference.readInteger("font_size", 0);

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.extra_zoom_in_animation);

        popup = new PopupWindow(getActivity());

        popup.setAnimationStyle(R.style.popupAnimation);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        // A missing id falls back to 0, and a missing cluster flag falls back to true.
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Any saved state marks metadata as fetched, even when no metadata was stored; fetchExtras
        // still checks the metadata field itself before skipping the network fetch.
        if (savedInstanceState != null) {
            metadata = savedInstanceState.getParcelable("bundle_item_metadata");
            fetchedMetadata = true;
        }
        LogUtils.LOGI("Related item query", "" + relatedId);

        // The long id is narrowed to int for this lookup, so only its low 32 bits reach the query.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity()).getRelatedItemsWithServerId((int) relatedId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The ad consumers are created first, handed to the adapter, and then given the adapter
        // back once init has run, so each side can reach the other.
        commentsAdConsumer = new CommentsAdConsumerV2(getCommentsAdManager());
        detailedAdConsumer = new DetailedAdConsumerV2(getCrossPromoAdManager(), ItemViewTagsModel.class);
        fullContentAdConsumer = new FullContentAdConsumer(getFullContentAdManager());
        FullContentToViewModelTransformer transformer = new FullContentToViewModelTransformer(getActivity(), imageLoader);
        adapter = new ItemViewAdapter(getActivity(), recyclerView, itemViewActionListener, commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer, transformer);
        adapter.init();
        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setAdapter(adapter);
        fullContentAdConsumer.setAdapter(adapter);


        // Applies a visibility value that setUserVisibleHint may have recorded before the
        // consumers existed.
        commentsAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        fullContentAdConsumer.setVisible(isVisible);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            long lastLoadTime = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only positive deltas count, so the adapter is marked as scrolled by right or
                // downward scrolling, not by scrolling back.
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }

                // lastLoadTime starts at 0, so the first visible scroll fills ads at once; after
                // that fills are at most 5 seconds apart, e.g. scrolls at 0 s, 3 s and 6 s fill at
                // 0 s and 6 s only.
                if (DateTimeUtil.millisSince(lastLoadTime) > 5000L && isVisible) {
                    lastLoadTime = System.currentTimeMillis();
                    fillAds();
                }
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // With no cached item or no cluster attached, the list is hidden behind the spinner while
        // the cluster is loaded in the background.
        if (relatedItem == null || relatedItem.clusters == null) {
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    // Returns early if the progress bar or adapter is not set, leaving the
                    // activity open.
                    if (progress == null || adapter == null)
                        return;
                    progress.setVisibility(View.GONE);
                    // On failure the article for relatedId is opened through a custom tab and this
                    // activity is closed.
                    CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                    getActivity().finish();
                }

                @Override
                public void onSuccess(Clusters result) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The spinner is hidden first, but the result is applied only if the task was
                    // not cancelled and the fragment is still attached.
                    if (!singleClusterTask.isCancelled() &&
                            isAdded()) {
                        result.setRelatedItems(null);

                        relatedItem = result.getRelatedItem(relatedId);
                        // If the cluster does not contain relatedId, nothing is populated and
                        // neither ads config nor extras are requested.
                        if (relatedItem != null) {
                            relatedItem.clusters = result;
                            adapter.setModels(relatedItem, isShowingCluster);
                            initFullContentAdManager();
                            fetchExtras();
                        }
                    }
                }
            }, getActivity(), isFromNotification());
            // Runs on the thread-pool executor so it does not queue behind other AsyncTasks on the
            // serial executor.
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        } else {
            adapter.setModels(relatedItem, isShowingCluster);
            initFullContentAdManager();
            fetchExtras();
        }
        // When the page is already visible, this fragment's consumers are made the active ones on
        // all three ad managers.
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
        }
        return view;
    }

    /**
     * Only proprietary content requests full-content ad configuration, keyed by the item's
     * associated source.
     */
    public void initFullContentAdManager() {
        if (relatedItem != null && relatedItem.proprietaryContent) {
            getFullContentAdManager().fetchConfigWithSource(relatedItem.associatedSource);
        }
    }

    private void setFontOnClickListeners(View layout) {

        ImageView imgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);
        ImageView imgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);

        // One listener serves both buttons and tells them apart by view id; each click plays the
        // zoom animation before changing the size.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(extra_zoom_in_animation);
                if (v.getId() == R.id.imgFontPlus)
                    changeFont(true);
                else if (v.getId() == R.id.imgFontMinus)
                    changeFont(false);
            }
        };
        imgFontPlus.setOnClickListener(clickListener);
        imgFontMinus.setOnClickListener(clickListener);
    }

    /**
     * The step is kept within -3..3: an increase is refused above 2 and a decrease below -2, so
     * from 2 an increase gives 3 and a further increase does nothing.
     */
    private void changeFont(boolean increase) {
        this.fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if ((increase && fontIncrement > 2) || (!increase && fontIncrement < -2))
            return;
        if (increase)
            fontIncrement += 1;
        else {
            fontIncrement -= 1;
        }
        SharedPreference.writeInteger("font_size_item", fontIncrement);
        // The broadcast reaches every fragment registered for "event_font", this one included, and
        // each receiver calls updateTextSize.
        Intent intent = new Intent("event_font");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Inflates the font popup, sizes both buttons to 35 units wide by the action-bar height less
     * 16 units (both converted with CommonUtilities.getSizeInDp), and shows it at the top-right of
     * the window.
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popupRight);
        View popupLayout = layoutInflater.inflate(R.layout.font_popup_layout, viewGroup);

        ImageView imgFontMinus = (ImageView) popupLayout.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) popupLayout.findViewById(R.id.imgFontPlus);

        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // E.g. if actionBarSize resolves to 168 px and getSizeInDp(..., 16) returns 48, each
        // button is 120 px tall.
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(getActivity(), 16);

        // The TypedArray is recycled after its one read, as the styled-attributes API expects.
        styledAttributes.recycle();

        imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));
        imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));

        setFontOnClickListeners(popupLayout);

        popup.setContentView(popupLayout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // Removes default background.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Placed 25 converted units below the top edge so the popup sits under the action bar.
        popup.showAtLocation(popupLayout, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(getActivity(), 25));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.actionFontSize) {
            // The menu action toggles the popup: a second tap dismisses it.
            if (popup.isShowing()) {
                popup.dismiss();
            } else
                showPopupWindow();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the step from preferences rather than trusting the field, since another fragment may
     * have written it.
     */
    private void updateTextSize() {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        adapter.onTextSizeChanged(fontIncrement);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so comment events are handled only while the
        // fragment is started.
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and tears down the three ad consumers and scroll listeners
        // created in onCreate and onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        detailedAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        fullContentAdConsumer.onDestroy();
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * Two paths: with metadata already held, it is shown at once and comments come from the
     * CommentsManager cache; otherwise one background task fetches both metadata and comments.
     */
    private void fetchExtras() {
        if (metadata != null) {
            adapter.setItemData(metadata);
            // Cached comments are looked up only for a positive cluster id.
            if (relatedItem != null && relatedItem.clusters != null && relatedItem.clusters.clusterID > 0) {
                long id = relatedItem.clusters.clusterID;
                ClusterComments clusterComments = CommentsManager.getInstance(getContext()).getClusterComments(id);
                handleComments(clusterComments);
            }
        } else {
            progress.setVisibility(View.VISIBLE);

            // Start time for the load-time value reported with the open-item analytics event.
            final long previewTaskStart = System.currentTimeMillis();
            itemExtrasTask = new GetItemViewExtrasTask(new TaskListener2<ItemMetadata, ClusterComments>() {
                @Override
                public void onSuccess(@Nullable ItemMetadata metadata, @Nullable ClusterComments clusterComments) {
                    handleMetadata(metadata);
                    if (clusterComments != null) {
                        // Comments are stored in the manager before being shown, so the cached
                        // path above can find them later.
                        commentsMgr.addClusterComments(clusterComments);
                        handleComments(clusterComments);
                    }
                    // Ads are filled after content has been set, whether or not metadata came
                    // back.
                    fillAds();
                    progress.setVisibility(View.GONE);
                }

                void handleMetadata(@Nullable ItemMetadata metadata) {
                    if (metadata != null) {
                        if (isVisible) {
                            // Milliseconds from task start to the result, e.g. started at 1000 and
                            // finished at 1850 gives 850.
                            long diff = System.currentTimeMillis() - previewTaskStart;
                            String from = isShowingCluster ? "Summary" : "More coverage";
                            AnalyticsManager.log("User opened on item",
                                    EventParameter.from("Source", relatedItem.associatedSource),
                                    EventParameter.from("Primary topic of item", relatedItem.clusters.getPrimaryTopic()),
                                    EventParameter.from("From", from), EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()),
                                    EventParameter.from("Load time", diff)
                            );
                        }
                        ItemViewFragment.this.metadata = metadata;
                        adapter.setProgressBarVisibility(View.GONE);
                        adapter.setItemData(metadata);
                        fetchedMetadata = true;
                    } else {
                        // A null result only shows the connection-error snackbar, and only to a
                        // visible page; the spinner is still hidden by onSuccess.
                        if (isVisible)
                            showSnackbar(R.string.connection_error);
                    }
                }

                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                }
            }, getActivity(), relatedItem.proprietaryContent, isFromNotification());
            // This task is keyed by the item id of relatedItem, not by relatedId.
            itemExtrasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
        }
    }

    /**
     * Null input does nothing; otherwise comments are shown, marked as fetched, a pending scroll
     * is tried, and the 30-second polling loop is started.
     */
    private void handleComments(@Nullable ClusterComments clusterComments) {
        if (clusterComments != null) {
            List<Comment> comments = clusterComments.getAllCommentsFiltered();
            List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentModels = getRecyclerViewCommentModels(comments);
            adapter.setComments(commentModels);
            commentsFetched = true;
            scrollToComment();
            LogUtils.LOGI(CommentsManager.TAG, " fetched comments");
            mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    }

    /**
     * Each tick replaces the adapter's comments wholesale with the fresh filtered list; it does
     * not scroll, and errors are only logged.
     */
    private void fetchComments() {
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetClustersCommentsTask(getActivity(), new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(@NonNull ClusterComments result) {
                adapter.setComments(getRecyclerViewCommentModels(result.getAllCommentsFiltered()));
            }

            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    /**
     * Builds one CommentModel per comment in the same order, with this fragment as its action
     * listener; an empty list yields an empty list.
     */
    @NonNull
    public List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getRecyclerViewCommentModels(List<Comment> comments) {
        List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentModels = new ArrayList<>();
        for (Comment comment : comments) {
            RecyclerViewModel model = new CommentModel(getActivity(), comment, this, imageLoader, 0);
            commentModels.add(model);
        }
        return commentModels;
    }

    /**
     * Scrolls once to the comment id passed in the arguments, but only after both comments and
     * metadata have arrived.
     */
    private void scrollToComment() {
        if (commentsFetched && fetchedMetadata) {
            long commentId = getArguments().getLong("bundle_comment_id", -1);
            if (commentId != -1) {
                // Reset the bundle value so that we don't scroll to this comment multiple times
                getArguments().putLong("bundle_comment_id", -1);
            }
            // With no pending comment, commentId here is -1, and the scroll happens only when the
            // adapter returns an index other than -1.
            int commentPos = adapter.getCommentIndex(commentId);
            if (commentPos != -1) {
                recyclerView.scrollToPosition(commentPos);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels only tasks still pending or running, detaches the comment listener, and clears
        // every Handler post, which stops the polling loop.
        if (itemExtrasTask != null && itemExtrasTask.getStatus() != AsyncTask.Status.FINISHED)
            itemExtrasTask.cancel(true);
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED)
            singleClusterTask.cancel(true);
        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED)
            commentsTask.cancel(true);
        commentsMgr.removeListener(commentsListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * May be called before onCreateView, when the consumers are still null; then only the flag is
     * stored, and onCreateView applies it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (commentsAdConsumer != null && detailedAdConsumer != null && fullContentAdConsumer != null) {
            commentsAdConsumer.setVisible(isVisible);
            fullContentAdConsumer.setVisible(isVisible);
            detailedAdConsumer.setVisible(isVisible);
            // Becoming visible takes over all three shared ad managers for this page's consumers
            // and fills any missing ads.
            if (isVisible) {
                getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
                getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
                getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
                fillAds();
            }
        }
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    public long getRelatedId() {
        return relatedId;
    }

    /**
     * Handles comment events from CommentsManager, ignoring any whose id is not this page's
     * relatedId.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onReplied(Comment comment, int position, long id) {
            if (id == relatedId)
                addComment(comment, position);
        }

        @Override
        public void onPosted(Comment comment, int position, long id) {
            if (id == relatedId)
                addComment(comment, position);
        }

        @Override
        public void onVoted(Comment comment, boolean isUpVoted, long id) {
            if (id == relatedId) {
                // Only the voted comment's row is redrawn, and only if it is in the adapter.
                int index = adapter.getCommentIndex(comment.getId());
                if (index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }

        @Override
        public void onReported(final Comment comment, long id) {
            if (id == relatedId) {
                final List<Comment> flatten = comment.flatten();
                // Removes every adapter row whose item id equals the id of any comment in
                // comment.flatten(), then refreshes the comment count.
                adapter.removeEntries(new Predicate<RecyclerViewModel>() {
                    @Override
                    public boolean apply(RecyclerViewModel entry) {
                        for (Comment cmt : flatten) {
                            if (cmt.getId() == entry.getItemId()) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                adapter.notifyCommentCountChanged();
            }
        }
    };

    /**
     * Hides the activity's comment progress and keyboard, so the host must be an ItemViewActivity;
     * if the adapter finds no index for a CommentModel at position, the new model is appended
     * after the last item.
     */
    public void addComment(final Comment comment, int position) {
        ((ItemViewActivity) getActivity()).hideCommentProgress();
        ((ItemViewActivity) getActivity()).hideKeyboard();
        RecyclerViewModel<Comment, CommentModel.CommentViewHolder> model = new CommentModel(getActivity(),
                comment, this, imageLoader, 0);
        int index = adapter.indexOfClass(CommentModel.class, position);
        if (index == -1) index = adapter.getItemCount();
        adapter.addModel(model, index);
        adapter.notifyCommentCountChanged();
    }

    /**
     * Requests ads only for consumers reporting missing slots; comment ads also need the page
     * visible, and full-content ads need proprietary content.
     */
    private void fillAds() {
        if (getActivity() != null) {
            if (getCommentsAdManager() != null && isVisible) {
                if (commentsAdConsumer.missingAdsCount() > 0)
                    getCommentsAdManager().fillConsumer(commentsAdConsumer);
            }
            if (getCrossPromoAdManager() != null) {
                if (detailedAdConsumer.missingAdsCount() > 0)
                    getCrossPromoAdManager().fillConsumer(detailedAdConsumer);
            }
            if (getFullContentAdManager() != null && relatedItem != null && relatedItem.proprietaryContent) {
                if (fullContentAdConsumer.missingAdsCount() > 0)
                    getFullContentAdManager().fillConsumer(fullContentAdConsumer);
            }
        }
    }

    /**
     * Returns the manager at index 0 of the activity's list; the activity must implement
     * NativeAdsManager.INativeAdActivity, else the cast fails.
     */
    public NativeAdsManager getCommentsAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    /**
     * Returns the manager at index 1 of the activity's list.
     */
    public NativeAdsManager getCrossPromoAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(1);
    }

    /**
     * Returns the manager at index 2 of the activity's list.
     */
    public NativeAdsManager getFullContentAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(2);
    }

    private void showSnackbar(int msgId) {
        Snackbar.make(recyclerView, msgId, Snackbar.LENGTH_LONG).show();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            } else if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") ||
                    intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                // Any id other than -1 triggers a refresh; the id is not compared with this item,
                // and row 0 is redrawn with the "EVENT_READ_ITEM_CHANGED" payload.
                long itemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemId != -1) {
                    adapter.notifyItemChanged(0, "EVENT_READ_ITEM_CHANGED");
                }
            }
            // A language change clears all Handler posts, stopping comment polling for this
            // fragment.
            if (intent.getAction().equals("event_language_changed")) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * True only when the host activity's intent carries "from_notification" set to true; both
     * background tasks receive this flag.
     */
    public boolean isFromNotification() {
        return getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("from_notification", false);
    }

    @Override
    public void onReportPressed(Comment comment) {
        // The please-wait snackbar is shown only when the manager accepts the report; rows are
        // removed later through onReported.
        if (commentsMgr.report(comment, 0,
                CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID))) {
            showSnackbar(R.string.please_wait);
        }
    }

    @Override
    public void onBlockPressed(Comment comment) {
        // When the block succeeds, the adapter is told the blocked author's network id and the
        // comment count is refreshed.
        if (commentsMgr.blockUser(comment.getAuthorNetworkID(), relatedId, 0, comment.getDisplayName())) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onReplyPressed(Comment comment) {
        // The reply dialog is built from the cluster id and relatedId; the reply comes back
        // through onReplied.
        CommentReplyDialog.newInstance(CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedId), comment)
                .show(getActivity().getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onDeletePressed(Comment comment) {
        // The flattened list is taken before the delete call, then used to remove the matching
        // rows if the manager accepts the delete.
        List<Comment> flatten = comment.flatten();
        if (commentsMgr.delete(comment, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID))) {
            // Inside this class the name resolves to the nested DeletedCommentPredicate below,
            // which tests RecyclerViewModel entries, not the package-level one.
            adapter.removeEntries(new DeletedCommentPredicate(flatten));
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onVotePressed(Comment comment, int type, boolean isVotedUp) {
        // The vote is sent, then the comment's row is redrawn at once if it is in the adapter.
        commentsMgr.vote(comment, type, isVotedUp, relatedItem.itemID);

        int index = adapter.getCommentIndex(comment.getId());
        if (index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onAvatarPressed(Comment comment) {
        // A profile screen is opened only when UserProfileManager reports support; otherwise the
        // tap does nothing.
        if (UserProfileManager.isSupported()) {
            Intent intent = CommonUtilities.generateUserProfileIntent(getActivity(), comment.authorNetworkID,
                    comment.authorNetwork, comment.displayName);
            startActivity(intent);
        }
    }

    @Override
    public void onExpandPressed(Comment comment) {
        BottomSheetDialogFragment bottomSheetDialogFragment = CommentBottomSheetFragment.newInstance(comment);
        // Opens the comment in a bottom sheet on the child fragment manager, tagged with
        // SoapboxBottomSheetFragment's canonical name.
        bottomSheetDialogFragment.show(getChildFragmentManager(), SoapboxBottomSheetFragment.class.getCanonicalName());
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return this;
    }

    /**
     * Matches an adapter row when its item id equals the id of any comment in the list; used to
     * remove a deleted comment's rows.
     */
    class DeletedCommentPredicate implements Predicate<RecyclerViewModel> {
        private final List<Comment> flatten;

        public DeletedCommentPredicate(List<Comment> flatten) {
            this.flatten = flatten;
        }

        @Override
        public boolean apply(RecyclerViewModel entry) {
            for (Comment cmt : flatten) {
                if (cmt.getId() == entry.getItemId()) {
                    return true;
                }
            }
            return false;
        }
    }
}
