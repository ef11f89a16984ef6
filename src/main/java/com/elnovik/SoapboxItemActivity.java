/*
 * Shows one soapbox entry (question, tip, post or poll) and its comments in a RecyclerView, and
 * lets the user post a comment from a bottom input bar. onCreate reads the intent extras, joins
 * two native ad managers and their consumers to a DetailedSoapboxAdapter, builds the comment and
 * soapbox action listeners, and registers listeners with SoapboxManager and CommentsManager.
 * onStart loads a SoapboxViewModel when none is held or the last load is more than five minutes
 * old. Each loaded model, each edited entry and the commentAction callback handed to
 * CommentsAdapterListener rebuild the whole list through ListModelFactory.createSoapboxDetail.
 * Listeners registered in onCreate are removed in onDestroy, while the comment error listener only
 * lives between onStart and onStop.
 */
package com.elnovik;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.views.BottomInputView;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two provider interfaces let adapter rows reach the listeners built in onCreate, and
 * getManagers exposes both ad managers to the ad machinery.
 */
public class SoapboxItemActivity extends ActionBarFragmentActivity
        implements CommentActionListenerProvider, SoapboxActionListenerProvider, NativeAdsManager.INativeAdActivity {
    ImageLoader imageLoader;
    ProgressBar progressBar;
    BottomInputView bottomInputView;
    DetailedSoapboxAdapter adapter;
    /**
     * Set from the intent and spent once by maybeScrollToComment, which clears it so later reloads
     * do not jump back to the comment.
     */
    boolean scrollToComments;
    //region Params
    long itemID;
    /**
     * Defaults to -1 when the extra is absent and is passed unchanged to getViewModel.
     */
    long parentID;
    /**
     * Starts from the intent extra and is replaced by the loaded entry's mailbox only when that
     * value is non-empty.
     */
    String mailbox;
    /**
     * Entry type from the intent; it picks the toolbar title and, through
     * SoapboxEntry.toCommentType, the comment type.
     */
    int type;
    /**
     * Wall-clock milliseconds of the last successful load, 0 before any load, used by onStart's
     * five-minute staleness check and kept in saved instance state.
     */
    private long fetchTime;
    //endregion

    //region dependencies
    BaseErrorHandler errorHandler;
    CommentsAdapterListener commentsAdapterListener;
    CommentsManager commentsManager;
    SoapboxManager soapboxManager;
    BaseCommentViewActionListener commentActionListener;
    BaseSoapboxViewActionListener soapboxActionListener;
    ListModelFactory listModelFactory;
    RecyclerView recyclerView;

    boolean fromNotification;
    //endregion
    @Nullable
    SoapboxViewModel viewModel;

    /**
     * Registered in onCreate and removed in onDestroy, so it receives events for the whole life of
     * the screen.
     */
    SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {


        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            if (viewModel != null) {
                // The edited entry replaces the old one and the entire list is rebuilt from the
                // model, not just the changed row.
                viewModel.entry = entry;
                List<RecyclerViewModel> listModels = listModelFactory.createSoapboxDetail(viewModel, soapboxActionListener,
                                                                                          commentActionListener);
                adapter.setModels(listModels);
            }
        }

        @Override
        public void onError(int action, Object... extras) {
            errorHandler.onError(action, extras);
        }

        @Override
        public void onPollResultReceived(SoapboxEntry response) {
            // Only the row whose ID matches the result is rebound; -1 means that entry is not in
            // the list, so nothing is refreshed.
            int indexOfID = adapter.indexOfID(response.getID());
            if (indexOfID != -1) {
                adapter.notifyItemChanged(indexOfID);
            }
        }
    };
    private NativeAdsManager itemViewAdsManager;
    private NativeAdsManager commentsAdsManager;
    /**
     * Added in onStart and removed in onStop, so errors and blocks are handled only while the
     * screen is visible.
     */
    private CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener() {
        @Override
        public void onError(int action, Object... extras) {
            errorHandler.onError(action, extras);
        }

        @Override
        public void onUserBlocked(String authorNetworkId) {
            // Closes the screen only when the blocked user wrote the displayed entry; blocks of
            // other authors are ignored here.
            if (viewModel != null && viewModel.entry.authorNetworkID.equals(authorNetworkId)) {
                finish();
            }
        }
    };
    private List<NativeAdsManager> nativeAdsManagers;
    private String TAG = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soapbox_item);
        commentsManager = CommentsManager.getInstance(this);
        soapboxManager = managersProvider.getSoapboxManager();
        imageLoader = new ImageLoader(this);
        listModelFactory = new ListModelFactory(this, imageLoader);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#dbdbdb")));
        // The flag is read once and then removed from the intent, so later reads of this intent
        // see no notification flag.
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        getIntent().removeExtra("from_notification");
        // -1 marks a missing ID; it is rejected by the check below.
        itemID = getIntent().getLongExtra("itemID", -1);
        parentID = getIntent().getLongExtra("parent_id", -1);
        type = getIntent().getIntExtra("bundle_sp_entry_type", 0);
        mailbox = getIntent().getStringExtra("mailbox");
        scrollToComments = getIntent().getBooleanExtra("bundle_scroll_comments", false);
        // itemViewAdsManager feeds the detailed consumer and commentsAdsManager the comments
        // consumer, as wired by setActiveConsumer further down.
        itemViewAdsManager = new NativeAdsManager(this, 3);
        commentsAdsManager = new NativeAdsManager(this, 2);
        DetailedAdConsumerV2 detailedAdConsumerV2 = new DetailedAdConsumerV2(itemViewAdsManager, SoapboxOptionsListModel.class,
                                                                             SoapboxPollListModel.class);
        CommentsAdConsumerV2 commentsAdConsumerV2 = new CommentsAdConsumerV2(commentsAdsManager);
        // The adapter needs the consumers at construction and the consumers need the adapter, so
        // setAdapter is called on each after the adapter exists.
        adapter = new DetailedSoapboxAdapter(this, managersProvider, Arrays.<AdConsumerV2>asList(detailedAdConsumerV2, commentsAdConsumerV2));
        adapter.init();
        detailedAdConsumerV2.setAdapter(adapter);
        commentsAdConsumerV2.setAdapter(adapter);
        commentsAdConsumerV2.setActive(true);
        detailedAdConsumerV2.setActive(true);
        itemViewAdsManager.setActiveConsumer(detailedAdConsumerV2);
        commentsAdsManager.setActiveConsumer(commentsAdConsumerV2);
        errorHandler = new BaseErrorHandler(this, getToolbar());
        // This check runs after the adapter and ad managers are created; an intent without itemID
        // ends onCreate here with an exception.
        if (itemID == -1) {
            throw new IllegalStateException("Must provide valid itemID in intent extras");
        }
        // The same list of model classes goes to both BaseCommentViewActionListener and
        // CommentsAdapterListener.
        List<Class<?>> updateClasses = new ArrayList<>();
        updateClasses.add(BottomItemViewHeaderModel.class);
        updateClasses.add(SoapboxOptionsListModel.class);
        updateClasses.add(SoapboxPollListModel.class);
        // Resets the input bar, hides the keyboard, rebuilds the list and scrolls to the comment's
        // row; when getCommentIndex returns -1 the list stays where it is.
        Action<Comment> commentAction = comment -> {
            bottomInputView.showProgress(false);
            bottomInputView.clearInput();
            UIUtils.hideKeyboard(bottomInputView.getInputEditText());
            List<RecyclerViewModel> commentCreateList = listModelFactory.createSoapboxDetail(viewModel, soapboxActionListener, commentActionListener);
            adapter.setModels(commentCreateList);
            int newCommentPos = adapter.getCommentIndex(comment.id);
            if (newCommentPos != -1) {
                recyclerView.scrollToPosition(newCommentPos);
            }
        };
        commentActionListener = new BaseCommentViewActionListener(adapter, this, getSupportFragmentManager(),
                updateClasses, itemID, SoapboxEntry.toCommentType(type));
        soapboxActionListener = new BaseSoapboxViewActionListener(adapter, this, getSupportFragmentManager(),
                errorHandler, true);
        commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, commentAction, updateClasses,itemID);
        soapboxManager.addListener(soapboxListener);
        commentsManager.addListener(commentsAdapterListener);
        UIUtils.initToolbar(this, getToolbar(), getTitleResourceId(type), true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        FeedBundle feedBundle = new FeedBundle.Builder()
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this, R.string.connection_error, 0))
                .withBaseAdapter(adapter)
                .build();
        feedBundle.setDecorations(false, false);
        initBottomInputView();
        // The list stays invisible until the first load succeeds or fails.
        showProgressBar();

    }

    /**
     * Maps the entry type to a title string, for example TYPE_POLL gives community_option_poll;
     * any other type gives 0.
     */
    private int getTitleResourceId(int type) {
        return type == SoapboxEntry.TYPE_QUESTION ? R.string.community_option_question :
               type == SoapboxEntry.TYPE_TIP ? R.string.community_option_tip :
               type == SoapboxEntry.TYPE_POST ? R.string.community_option_post :
               type == SoapboxEntry.TYPE_POLL ? R.string.community_option_poll : 0;
    }


    /**
     * The subscription is added to disposables, and every emitted model replaces the current one
     * and rebuilds the list.
     */
    private void fetchViewModel() {
        disposables.add(soapboxManager.getViewModel(SoapboxViewModel.class, type, itemID, parentID, true)
                                      .subscribeWith(new DisposableObserver<SoapboxViewModel>() {
                                          @Override
                                          public void onNext(@NonNull SoapboxViewModel soapboxViewModel) {
                                              // Recording the time here marks the data fresh for
                                              // the next onStart check.
                                              fetchTime = System.currentTimeMillis();
                                              viewModel = soapboxViewModel;
                                              onMailboxAvailable(viewModel.entry.mailbox);
                                              hideProgressBar();
                                              List<RecyclerViewModel> soapBoxList = listModelFactory.createSoapboxDetail(viewModel, soapboxActionListener, commentActionListener);
                                              adapter.setModels(soapBoxList);
                                              // Must follow setModels, because it looks up the
                                              // comment's position in the rebuilt list.
                                              maybeScrollToComment();
                                          }

                                          @Override
                                          public void onError(@NonNull Throwable e) {
                                              // viewModel keeps its previous value. When nothing
                                              // has loaded yet, the list shows its connection
                                              // error row in place of the progress bar.
                                              LogUtils.LOGIP(TAG, "Error fetching model: %s", e.getMessage());
                                              if (viewModel == null) {
                                                  hideProgressBar();
                                                  adapter.showEmptyView();
                                              }
                                          }

                                          @Override
                                          public void onComplete() {

                                          }
                                      }));
    }

    /**
     * One-shot jump to a comment: with bundle_scroll_comments true and bundle_comment_id 42, the
     * first load finds the row for ID 42 and, if it is a comment row, scrolls to it and highlights
     * it. The flag is cleared even when no comment ID was given.
     */
    private void maybeScrollToComment() {
        if (scrollToComments) {
            scrollToComments = false;
            long commentID = getIntent().getLongExtra("bundle_comment_id", -1);
            if (commentID != -1) {
                // Removing the extra keeps a later call from using the same ID again.
                getIntent().removeExtra("bundle_comment_id");
                int pos = adapter.indexOfID(commentID);
                if (pos != -1) {
                    RecyclerViewModel recyclerViewModel = adapter.getModelAt(pos);
                    // 20 is the comment item type
                    if (recyclerViewModel.getItemType() == 20) {
                        recyclerView.scrollToPosition(pos);
                        ((CommentModel) recyclerViewModel).animateBackground();
                        // Rebinds the row so the highlight set on the model is drawn.
                        adapter.notifyItemChanged(pos);
                    }
                }
            }
        }
    }


    private void showProgressBar() {
        // INVISIBLE keeps the list in the layout while the progress bar covers the screen;
        // hideProgressBar reverses both.
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the first row each time the screen comes back to the foreground.
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
        itemViewAdsManager.onResume();
        commentsAdsManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        itemViewAdsManager.onPause();
        commentsAdsManager.onPause();
    }

    private void hideKeyboard() {
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // A missing model always forces a load; otherwise, with fetchTime seven minutes old,
        // minsSince gives 7 > 5 and the model reloads, while a value of 5 keeps the current one.
        if (viewModel == null || DateTimeUtil.minsSince(fetchTime) > 5) {
            fetchViewModel();
        }
        commentsManager.addListener(commentErrorListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentErrorListener);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        soapboxManager.removeListener(soapboxListener);
        commentsManager.removeListener(commentsAdapterListener);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        commentsAdsManager.onDestroy();
        itemViewAdsManager.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu item before the item is handled.
        hideKeyboard();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initBottomInputView() {
        bottomInputView = (BottomInputView) findViewById(R.id.bottom_input);
        bottomInputView.init(imageLoader);
        // Submits are ignored until a model has loaded, and content rejected by
        // isValidCommentContent is dropped without feedback. The progress shown here is turned off
        // by commentAction.
        bottomInputView.setListener(() -> {
            if (viewModel != null) {
                String content = bottomInputView.getInput();
                if (commentsManager.isValidCommentContent(content)) {
                    bottomInputView.showProgress(true);
                    // The comment is built from the typed text and the currently loaded entry.
                    commentsManager.post(CommentPostData.createForSoapbox(content, viewModel.entry));
                }
            }
        });
    }

    /**
     * Keeps the mailbox from the intent when the loaded entry's mailbox is null or empty.
     */
    private void onMailboxAvailable(String mailbox) {
        if (!TextUtils.isEmpty(mailbox)) {
            this.mailbox = mailbox;
        }
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return commentActionListener;
    }

    @Override
    public SoapboxActionListener provideSoapboxListener() {
        return soapboxActionListener;
    }

    /**
     * Builds the list once, comments manager first and item view manager second, and returns the
     * same list on later calls.
     */
    @Override
    public List<NativeAdsManager> getManagers() {
        if (nativeAdsManagers == null) {
            nativeAdsManagers = new ArrayList<>();
            nativeAdsManagers.add(commentsAdsManager);
            nativeAdsManagers.add(itemViewAdsManager);
        }
        return nativeAdsManagers;
    }

    @Override
    protected void initAdManagers() {
        if (commentsAdsManager != null) {
            commentsAdsManager.setCanShowAds(adsRemovalHelper.showAds());
        }
        if (itemViewAdsManager != null) {
            itemViewAdsManager.setCanShowAds(adsRemovalHelper.showAds());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key restores 0.
        if (savedInstanceState != null) {
            fetchTime = savedInstanceState.getLong("fetchTime", 0);
        }
    }
}
