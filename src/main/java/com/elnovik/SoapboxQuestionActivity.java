/*
 * Shows one question and its answers as a RecyclerView list. onCreate reads the item id, entry
 * type, mailbox and flags from the intent and builds the adapter and spacing. It then calls
 * fetchViewModel, which loads a QuestionViewModel from SoapboxManager. On success, setModels fills
 * the adapter with the question detail and the filtered answers, and may append a bot answer that
 * handleAutoAnswer fetches asynchronously. A SoapboxManager listener, held from onCreate to
 * onDestroy, keeps the shared viewModel and rows in step with answers created, edited, deleted or
 * accepted. A comments listener, held from onStart to onStop, drops rows by blocked users.
 */
package com.elnovik;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.elnovik.connection.NetworkService;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.BlockUserPredicate;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * provideSoapboxListener returns the action listener built in onCreate, so it is null before
 * onCreate reaches that step.
 */
public class SoapboxQuestionActivity extends BaseActivity implements SoapboxActionListenerProvider {
    private static final String TAG = SoapboxQuestionActivity.class.getCanonicalName();
    @Inject
    NetworkService networkService;

    /**
     * Id of the question to show; the value -1 means the intent lacked "itemID", and onCreate then
     * throws.
     */
    long itemId;
    int type;
    /**
     * Stays null until fetchViewModel's first onNext, which is why the listener callbacks check it
     * before touching answers.
     */
    @Nullable
    QuestionViewModel viewModel;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    DetailedSoapboxAdapter adapter;
    BaseSoapboxViewActionListener soapboxActionListener;
    ListModelFactory listModelFactory;
    SoapboxManager soapboxManager;
    /**
     * Starts as the intent extra and is replaced by the loaded question's mailbox when that is
     * non-empty; used for the ownership check, the bot answer and analytics.
     */
    String mailbox;
    boolean fromNotification;
    boolean scrollToAnswers;
    BaseErrorHandler errorHandler;
    ImageLoader imageLoader;
    /**
     * True from subscription until the auto-answer request ends or is disposed; onBackPressed logs
     * a "Dismissed" event while it is set.
     */
    boolean isFetchingAutoAnswer;
    SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int errorCode, Object... errorContext) {
            errorHandler.onError(errorCode, errorContext);
        }

        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            // type 4: answer, to the question shown here
            if (entry.getType() == SoapboxEntry.TYPE_ANSWER && viewModel != null
                    && ((SoapboxAnswer) entry).questionID == viewModel.entry.getID()) {
                // New answers go to index 0 so they come first (the manager may already have
                // added this one to the same cached model); the whole answer list is then
                // rebuilt, which filters out blocked users again.
                viewModel.answers.remove(entry);
                viewModel.answers.add(0, (SoapboxAnswer) entry);
                handleAnswers(viewModel.entry, viewModel.answers);
            }
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            // Reacts only when the edited entry's id is shown in the adapter, and only a question
            // matching both id and type triggers a full rebuild through setModels.
            if (adapter.indexOfID(entry.getID()) > -1) {
                if (entry.getID() == viewModel.entry.getID()
                        && entry.getType() == viewModel.entry.getType()) {
                    viewModel.entry = (SoapboxQuestion) entry;
                    setModels(viewModel);
                }
            }
        }

        @Override
        public void onEntryDeleted(SoapboxEntry entry) {
            // type 4: answer, type 2: question
            if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                if (viewModel != null) {
                    viewModel.removeAnswer(entry.getID());
                    handleAnswers(viewModel.entry, viewModel.answers);
                }
            } else if (entry.getType() == SoapboxEntry.TYPE_QUESTION && entry.getID() == itemId) {
                // Deleting the question shown here closes the screen.
                SoapboxQuestionActivity.this.finish();
            }
        }

        @Override
        public void onAnswerAccepted(SoapboxAnswer soapboxAnswer, SoapboxQuestion soapboxQuestion) {
            if (viewModel != null) {
                viewModel.setAcceptedAnswer(soapboxAnswer);
            }
            // Re-binds the rows the adapter keys by 9109 and 9110 so they show the newly accepted
            // answer.
            adapter.notifyChanged(9109);
            adapter.notifyChanged(9110);
        }
    };

    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onUserBlocked(String userId) {
            super.onUserBlocked(userId);
            // Drops matching rows in place without a reload; handleAnswers applies the same block
            // check on every later rebuild.
            adapter.removeEntries(new BlockUserPredicate(userId));
        }
    };
    /**
     * Replaces all rows with the factory's detail models, re-adds the answer rows only when the
     * list is non-empty, and appends a bot answer row when the manager reports one is due. It
     * reads the viewModel field for the entry and the ownership check, so that field must already
     * be set, as it is at both call sites.
     */
    public void setModels(@NonNull QuestionViewModel data) {
        adapter.setModels(listModelFactory.createSoapboxDetail(data, soapboxActionListener, null));
        if (data.answers != null && !data.answers.isEmpty()) {
            handleAnswers(viewModel.entry, data.answers);
        }
        if (soapboxManager.shouldFetchAutoAnswer(viewModel)) {
            handleAutoAnswer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soapbox_question);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.question_activity_bg)));
        // Get SoapboxManager
        soapboxManager = managersProvider.getSoapboxManager();
        // Add listener
        soapboxManager.addListener(soapboxListener);
        // Get notification extra
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        // Removing the extra means a recreated activity, which gets the same intent, reads false.
        getIntent().removeExtra("from_notification");
        itemId = getIntent().getLongExtra("itemID", -1);
        // get type
        type = getIntent().getIntExtra("bundle_sp_entry_type", 0);
        mailbox = getIntent().getStringExtra("mailbox");
        // we could get an intent to scroll directly to user answers, instead of question text
        scrollToAnswers = getIntent().getBooleanExtra("bundle_scroll_answers", false);
        imageLoader = new ImageLoader(this);
        errorHandler = new BaseErrorHandler(this, getToolbar());
        listModelFactory = new ListModelFactory(this, imageLoader);
        // A missing itemID extra defaults to -1 and ends creation with an exception.
        if (itemId == -1) {
            throw new IllegalStateException("Must provide valid itemID in intent extras");
        }
        UIUtils.initToolbar(this, getToolbar(), R.string.question, true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        adapter = new DetailedSoapboxAdapter(this, managersProvider);
        FeedBundle feedBundle = new FeedBundle.Builder()
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this,
                        R.string.connection_error, 0))
                .withBaseAdapter(adapter)
                .withSpaceDecoration(new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(this, 8), new VerticalSpaceItemDecoration.SpaceItemDecorationSupervisor() {
                    @Override
                    public boolean isSpaceAllowed(int adapterPosition) {
                        // Space is given only to rows of item type 9109; NO_POSITION, reported for
                        // rows being removed, never gets space.
                        boolean space = false;
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            RecyclerViewModel model = adapter.getModelAt(adapterPosition);
                            if (model.getItemType() == 9109) {
                                space = true;
                            }
                        }
                        return space;
                    }
                }))
                .build();
        feedBundle.setDecorations(true, false);
        // Must exist before fetchViewModel delivers data, because setModels, handleAnswers and
        // handleAutoAnswer pass it into each row model.
        soapboxActionListener = new BaseSoapboxViewActionListener(adapter, this, getSupportFragmentManager(), errorHandler, true);
        showProgressBar();
        fetchViewModel();
    }

    private void fetchViewModel() {
        disposables.add(soapboxManager
                .getViewModel(QuestionViewModel.class, type, itemId, 0L, true)
                .subscribeWith(new DisposableObserver<QuestionViewModel>() {
                    @Override
                    public void onNext(@NonNull QuestionViewModel questionViewModel) {
                        // Each emission replaces viewModel and rebuilds every row, so a repeated
                        // onNext leaves the list consistent with the latest model.
                        hideProgressBar();
                        viewModel = questionViewModel;
                        // The loaded question's mailbox is applied before setModels, so the
                        // ownership check in handleAnswers uses it.
                        onMailboxAvailable(viewModel.entry.mailbox);
                        setModels(questionViewModel);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        hideProgressBar();
                        // The indefinite Snackbar stays until the user taps retry, which re-runs
                        // the whole fetch without showing the progress bar again.
                        Snackbar.make(recyclerView, R.string.error_try_again_later, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, v -> {
                            fetchViewModel();
                        }).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Appends a placeholder answer row, marked as loading, at the end of the list at once, then
     * fills it in from fetchAutoAnswer. The placeholder's author fields mark it as the bot's
     * answer, and its mailbox is the current mailbox field.
     */
    public void handleAutoAnswer() {
        SoapboxAnswer answer = new SoapboxAnswer();
        answer.displayName = getString(R.string.auto_answer_display_name);
        answer.authorNetwork = "Elnovik";
        answer.authorNetworkID = "Elnovik_AnswerBot";
        answer.postTime = System.currentTimeMillis();
        answer.updateTime = System.currentTimeMillis();
        answer.mailbox = mailbox;
        RecyclerViewModel listModel = SoapboxAutoAnswerListModel.create(this, answer, managersProvider, soapboxActionListener, imageLoader);
        ((SoapboxAutoAnswerListModel) listModel).setLoading(true);
        adapter.addModel(listModel, adapter.getItemCount());
        // Records whether any onNext arrived, so onComplete adds the answer to the question's list
        // only when the fetch returned something; the atomic wrapper lets the anonymous observer
        // change it.
        AtomicBoolean gotAnswer = new AtomicBoolean(false);
        disposables.add(soapboxManager.fetchAutoAnswer(viewModel)
                .doOnSubscribe(disposable -> isFetchingAutoAnswer = true)
                .doFinally(() -> {
                    isFetchingAutoAnswer = false;
                    int i = adapter.indexOf(listModel);
                    if (i > -1) {
                        adapter.notifyItemChanged(i);
                    }
                })
                .subscribeWith(new DisposableObserver<SoapboxAnswer>() {
                    @Override
                    public void onNext(@NonNull SoapboxAnswer soapboxAnswer) {
                        gotAnswer.set(true);
                        SoapboxAutoAnswerListModel model = (SoapboxAutoAnswerListModel) listModel;
                        model.setLoading(false);
                        SoapboxViewModel viewModel = model.getModel();
                        SoapboxAnswer currentAnswer = (SoapboxAnswer) viewModel.entry;
                        // The fetched answer is copied into the entry held by the row model, so
                        // the row shows it once doFinally re-binds it.
                        currentAnswer.copy(soapboxAnswer);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        ((SoapboxAutoAnswerListModel) listModel).setLoading(false);
                        LogUtils.LOGI(TAG, "Error fetching auto answer");
                    }

                    @Override
                    public void onComplete() {
                        ((SoapboxAutoAnswerListModel) listModel).setLoading(false);
                        if (gotAnswer.get()) {
                            // This is the activity's viewModel field, not the local in onNext;
                            // adding here lets later rebuilds through handleAnswers keep the
                            // answer.
                            viewModel.answers.add(answer);
                        }
                    }
                }));
    }

    /**
     * Builds one row per answer whose author is not blocked, keeping list order, and flags each
     * answer row with whether the current mailbox owns the question. The result replaces the
     * adapter's answer section, which is left empty for an empty or fully blocked list.
     */
    private void handleAnswers(SoapboxQuestion question, List<SoapboxAnswer> answers) {
        boolean isQuestionOwner = soapboxManager.isQuestionOwner(mailbox, question.questionID);
        List<RecyclerViewModel> answersModels = new ArrayList<>();
        for (SoapboxAnswer ans : answers) {
            if (!CommentsManager.getInstance(this).isCommentingUserBlocked(ans.authorNetworkID)) {
                SoapboxViewModel viewModel = SoapboxViewModel.create(ans);
                RecyclerViewModel listModel = listModelFactory.createSoapbox(viewModel, soapboxActionListener, true);
                if (listModel instanceof SoapboxAnswerListModel) {
                    SoapboxAnswerListModel answerListModel = (SoapboxAnswerListModel) listModel;
                    answerListModel.setQuestionOwner(isQuestionOwner);
                }
                answersModels.add(listModel);
            }
        }
        adapter.setAnswers(answersModels);
    }

    private void showProgressBar() {
        // INVISIBLE, not GONE, keeps the list's layout space while the progress bar shows.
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
        if (adapter != null) {
            // Re-binds only the first two rows each time the activity resumes.
            adapter.notifyItemRangeChanged(0, 2);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the addListener call in onCreate; otherwise the manager would
        // keep calling into a finished activity.
        soapboxManager.removeListener(soapboxListener);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public SoapboxActionListener provideSoapboxListener() {
        return soapboxActionListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommentsManager.getInstance(this).addListener(commentsListener);
        // Every row is re-bound on start, because the comments listener was unregistered while
        // stopped and did not apply any block changes made meanwhile.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    protected void onStop() {
        super.onStop();
        CommentsManager.getInstance(this).removeListener(commentsListener);
    }

    private void onMailboxAvailable(String mailbox) {
        // A null or empty mailbox leaves the intent's value in place.
        if (!TextUtils.isEmpty(mailbox)) {
            this.mailbox = mailbox;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving while the bot answer is still loading counts as the user dismissing it.
        if (isFetchingAutoAnswer) {
            AnalyticsManager.log("User interacted with bot answer", EventParameter.from("mailbox", mailbox), EventParameter.from("decision", "Dismissed"));
        }
        super.onBackPressed();
    }
}
