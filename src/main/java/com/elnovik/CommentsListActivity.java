/*
 * Shows the comments of one soapbox entry as a recycler list, with an entry header and a bottom
 * input for posting. onCreate reads the item id, parent id, comment type and an optional target
 * comment id from the intent, and finishes if no item id was given. onStart fetches comments once
 * through the delegate, which loads the entry's view model and then takes the cached comments from
 * CommentsManager. Every list that is loaded or refreshed goes through showComments and
 * handleComments, which filter by type, put a count row on top and may scroll once to the target
 * comment. Posting from the bottom input goes through CommentsManager, whose adapter listener
 * rebuilds the list afterwards.
 */
package com.elnovik;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.BindingHelper;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;
import com.elnovik.views.BottomInputView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class CommentsListActivity extends BaseActivity implements CommentActionListenerProvider{
    private static final String TAG = CommentsListActivity.class.getCanonicalName();
    private BaseRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * This is the last list shown. It stays null until the first fetch emits, and onStart uses
     * that null to choose between fetching and just refreshing rows.
     */
    private List<Comment> comments;
    private CommentsManager commentsManager;
    private BaseErrorHandler baseErrorHandler;
    private ListModelFactory listModelFactory;
    private CommentsAdapterListener commentsAdapterListener;
    private CommentViewActionListener commentViewActionListener;
    private BottomInputView bottomInputView;
    private ProgressBar progressBar;
    private ImageLoader imageLoader;
    private String topic;
    /**
     * Supplies the Observable used by fetchComments. createDelegate always returns a
     * SoapboxCommentsDelegate.
     */
    private Delegate delegate;
    private long itemID;
    /**
     * This comes from the bundle_comment_type extra, default 0. It drives filtering, model
     * creation, the soapbox entry type that is loaded, and the type of new posts.
     */
    private int commentType;
    private Comment repliedComment;
    private long parentID;
    private long commentID;

    /**
     * Forwards CommentsManager errors to baseErrorHandler. It is registered only between onStart
     * and onStop.
     */
    private CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener() {
        @Override
        public void onError(int errorCode, Object... extras) {
            baseErrorHandler.onError(errorCode, extras);
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_list);
        imageLoader = new ImageLoader(this);
        commentsManager = CommentsManager.getInstance(this);
        baseErrorHandler = new BaseErrorHandler(this);
        listModelFactory = new ListModelFactory(this, imageLoader);
        // A missing itemID extra becomes -1 and finishes the activity below. parentID and
        // commentID also default to -1.
        itemID = getIntent().getLongExtra("itemID", -1);
        parentID = getIntent().getLongExtra("parent_id", -1);
        commentType = getIntent().getIntExtra("bundle_comment_type", 0);
        commentID = getIntent().getLongExtra("bundle_comment_id", -1);

        delegate = createDelegate();
        if (itemID == -1 || delegate == null) {
            LogUtils.LOGI(TAG, "Must provide itemID || delegate was null");
            finish();
            // Returning right after finish leaves the views and listeners unset. onDestroy's null
            // check on recyclerView covers this path.
            return;
        }
        UIUtils.initToolbar(this, getToolbar(), R.string.comments, true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        adapter = new BaseRecyclerViewAdapter(this);

        FeedBundle feedBundle = new FeedBundle.Builder()
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this, R.string.nothing_here, 0))
                .withBaseAdapter(adapter)
                .build();
        feedBundle.setDecorations(false, false);

        // The same list holding SimpleTextModel is passed to both the action listener and the
        // adapter listener.
        List<Class<?>> updateClasses = new ArrayList<>();
        updateClasses.add(SimpleTextModel.class);

        delegate = createDelegate();
        initBottomInputView();
        commentViewActionListener = new BaseCommentViewActionListener(adapter, this, getSupportFragmentManager(), updateClasses, itemID, commentType);
        // This runs after CommentsManager reports through the adapter listener. It stops the
        // input's progress, clears and hides the keyboard, and rebuilds the list from the cached
        // soapbox comments when they exist. It then scrolls to the received comment only if the
        // adapter holds it, since indexOfID returns -1 otherwise.
        commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, new Action<Comment>() {
            @Override
            public void act(Comment comment) {
                bottomInputView.showProgress(false);
                bottomInputView.clearInput();
                UIUtils.hideKeyboard(bottomInputView.getInputEditText());
                SoapboxComments soapboxComments = commentsManager.getSoapboxComments(itemID);
                if (soapboxComments != null) {
                    comments = soapboxComments.getAllCommentsFiltered();
                    showComments(comments);
                }

                int index = adapter.indexOfID(comment.id);
                if (index != -1) {
                    recyclerView.scrollToPosition(index);
                }
            }
        }, updateClasses, itemID);
    }

    private Delegate createDelegate() {
        return new SoapboxCommentsDelegate();
    }

    private void handleComments(final List<Comment> comments) {
        if (comments != null) {
            // When comments are disabled the method returns without touching the adapter, so
            // whatever it showed before stays.
            if (!CommentsManager.isEnabled()) { //comments are turned off
                return;
            }

            // Filtering runs on a copy rather than on the list that was passed in.
            ArrayList<Comment> copy = new ArrayList<>(comments);
            commentsManager.filterComments(copy, commentType);
            List<CommentModel> commentModels = listModelFactory.createCommentModels(copy, commentViewActionListener, commentType);
            SimpleTextModel commentsCount = new SimpleTextModel(CommentsListActivity.this, new TextProvider() {
                @Override
                public CharSequence provide() {
                    // The count is recomputed from the captured list each time provide runs. For
                    // example, if 5 comments are captured and the filter keeps 3, the row reads "3
                    // " followed by the plural form for 3.
                    ArrayList<Comment> copy = new ArrayList<>(comments);
                    commentsManager.filterComments(copy, commentType);
                    int count = copy.size();
                    return String.valueOf(count) + " " + getResources().getQuantityString(R.plurals.comments_plurals, count);
                }
            });
            commentsCount.setBackgroundColor(R.color.transparent);
            commentsCount.setTextColor(R.color.default_text_color_lighter);
            // 8 is converted with getSizeInDp before it becomes the row's padding.
            commentsCount.setPadding(CommonUtilities.getSizeInDp(CommentsListActivity.this ,8));
            commentsCount.setTextSize(14);

            List<RecyclerViewModel> recyclerViewModels = new ArrayList<>();

            // The count row always sits at index 0 and the comment models follow. onStart relies
            // on this when it refreshes from index 1.
            recyclerViewModels.add(commentsCount);
            recyclerViewModels.addAll(commentModels);

            adapter.setModels(recyclerViewModels);
            //scroll towards commentID if required
            maybeScroll();
        }
    }

    /**
     * Scrolls to the comment whose ID is passed in the "bundle_comment_id" extra and animates it.
     */
    private void maybeScroll() {
        // The extra is removed once it has been read, so later rebuilds, such as the one after
        // posting, do not jump back to that comment. If the id is not in the adapter, the extra is
        // still consumed.
        long scrollID = getIntent().getLongExtra("bundle_comment_id", -1);
        if (scrollID != -1) {
            getIntent().removeExtra("bundle_comment_id");
            int idx = adapter.indexOfID(scrollID);
            if (idx != -1) {
                RecyclerViewModel viewModel = adapter.getModelAt(idx);
                // 20 is the comment item type
                if (viewModel.getItemType() == 20) {
                    // The scroll and background animation only happen when the model at that index
                    // is a comment row.
                    recyclerView.scrollToPosition(idx);
                    ((CommentModel) viewModel).animateBackground();
                }
            }
        }
    }

    private void fetchComments() {
        showProgressBar();
        // The subscription is tracked in disposables, and results are delivered on the main thread
        // so the views can be updated directly.
        disposables.add(delegate.fetchComments()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Comment>>() {
                    @Override
                    public void onNext(List<Comment> comments) {
                        // Each emission replaces the stored list and redraws it. The progress bar
                        // hides only on completion or error.
                        CommentsListActivity.this.comments = comments;
                        showComments(comments);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        hideProgressBar();
                        // On error the progress bar is hidden and the empty view is shown, and the
                        // failure is only logged.
                        adapter.showEmptyView();
                        LogUtils.LOGW(TAG, String.format("Error fetching comments: %s", e.getMessage()));
                    }

                    @Override
                    public void onComplete() {
                        hideProgressBar();
                    }
                }));
    }

    public void showComments(List<Comment> comments) {
        // An empty list shows the empty view and skips building models, including the count row.
        if (comments.isEmpty()) {
            adapter.showEmptyView();
        } else {
            handleComments(comments);
        }
    }

    private void showProgressBar(){

        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first start fetches. Later starts rebind the rows after the count row, but only when
        // there is at least one row beyond it.
        if (comments == null) {
            fetchComments();
        } else {
            if (adapter.getItemCount() > 1) {
                adapter.notifyItemRangeChanged(1, adapter.getItemCount());
            }

        }
        // Both listeners are added here and removed in onStop, so comment updates and errors are
        // handled only while the activity is started.
        commentsManager.addListener(commentErrorListener);
        commentsManager.addListener(commentsAdapterListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentErrorListener);
        commentsManager.removeListener(commentsAdapterListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }


    private void initBottomInputView() {
        bottomInputView = (BottomInputView) findViewById(R.id.bottom_input);
        bottomInputView.init(imageLoader);

        // Only content that isValidCommentContent accepts is posted. The progress shown here is
        // hidden by the adapter listener's callback.
        bottomInputView.setListener(() -> {
            String comment = bottomInputView.getInput();
            if (commentsManager.isValidCommentContent(comment)) {
                bottomInputView.showProgress(true);
                commentsManager.post(CommentPostData.createForSoapbox(comment, null, commentType, itemID));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu item, and the home item then acts like the back key.
        hideKeyboard();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //hides the keyboard if shown
    private void hideKeyboard() {
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return commentViewActionListener;
    }


    /**
     * Abstracts where the list comes from; the result is a stream of comment lists.
     */
    private abstract class Delegate {
        public abstract Observable<List<Comment>> fetchComments();
    }

    private class SoapboxCommentsDelegate extends Delegate {
        SoapboxViewModel viewModel = null;

        @Override
        public Observable<List<Comment>> fetchComments() {
            int type = getType(commentType);
            // The view model is looked up by the mapped entry type, itemID and parentID. Its item
            // id then selects the cached SoapboxComments.
            return managersProvider.getSoapboxManager()
                            .getViewModel(SoapboxViewModel.class, type,  itemID, parentID,true)
                            .map(viewModel -> {
                                SoapboxComments cmts = commentsManager.getSoapboxComments(viewModel.getItemId());
                                List<Comment> list;
                                // With nothing cached the result is an empty list and the header
                                // stays untouched. Otherwise the header is filled before the
                                // filtered comments are returned.
                                if(cmts == null) {
                                    list = new ArrayList<>();
                                } else {
                                    initHeader(viewModel);
                                    list = cmts.getAllCommentsFiltered();
                                }
                                return list;
                            });
        }

        // Maps the comment type to the soapbox entry type to load
        private int getType(int commentType) {
            // Any comment type that matches none of ANSWER, QUESTION or POLL loads a post entry.
            if(commentType == CommentPostData.ANSWER) {
                return SoapboxEntry.TYPE_ANSWER;
            } else if(commentType == CommentPostData.QUESTION) {
                return SoapboxEntry.TYPE_QUESTION;
            } else if(commentType == CommentPostData.POLL) {
                return SoapboxEntry.TYPE_POLL;
            } else {
                return SoapboxEntry.TYPE_POST;
            }
        }

        /**
         * Does nothing when the layout has no comments_list_header. Otherwise it makes the header
         * visible and fills the title, metadata, body and author avatar from the view model's
         * entry.
         */
        public void initHeader(SoapboxViewModel viewModel) {
            ViewGroup header = (ViewGroup) findViewById(R.id.comments_list_header);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                Context context = header.getContext();
                TextView title = (TextView) header.findViewById(R.id.text_title);
                TextView body = (TextView) header.findViewById(R.id.text_body);
                TextView metadata = (TextView) header.findViewById(R.id.text_metadata);
                ImageView userAvatar = (ImageView) header.findViewById(R.id.user_avatar);

                SoapboxEntry entry = viewModel.entry;
                String titlePrefix = "";
                // entry type 4 is an answer, 2 is a question
                if(entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                    titlePrefix = getString(R.string.comments_header_answer_prefix, viewModel.entry.displayName);
                } else if(entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                    titlePrefix = getString(R.string.comments_header_question_prefix, viewModel.entry.displayName);
                }
                String entryTitle = "";
                // A question uses its own title. Any other type uses the parent model's title, or
                // an empty string when there is no parent model.
                if(viewModel.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                    entryTitle = entry.getTitle();
                } else if(viewModel.parentModel != null) {
                    entryTitle = viewModel.parentModel.entry.getTitle();
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(titlePrefix + " " + entryTitle);
                int spanColor = ContextCompat.getColor(context, R.color.light_blue);
                // The colour span runs from the end of the prefix to the end of the text, so it
                // covers the space and the title. For example, with an empty prefix the span
                // starts at 0 and colours the whole text.
                sb.setSpan(new ForegroundColorSpan(spanColor), titlePrefix.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(sb);
                metadata.setText(new BindingHelper(managersProvider).getSoapboxMetadata(entry, context));
                // An empty or null body hides the body view rather than leaving a blank gap.
                if (!TextUtils.isEmpty(viewModel.entry.getBody())) {
                    body.setVisibility(View.VISIBLE);
                    body.setText(viewModel.entry.getBody());
                } else {
                    body.setVisibility(View.GONE);
                }
                imageLoader.loadUserAvatar(userAvatar, entry.authorNetwork, entry.authorNetworkID);
            }
        }
    }
}
