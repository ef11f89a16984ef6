/*
 * Applies SoapboxManager events to the soapbox list shown in a fragment. The mailbox acts as a
 * filter: when it is empty, events from every mailbox apply, and otherwise only entries whose
 * mailbox equals it change the list. A new entry is inserted at the top and the list scrolls
 * there, an entry already shown is rebound in place, a deleted one is removed, and edits, votes,
 * poll results and accepted answers rebind the affected row by id. After any entry other than an
 * answer is created, its view model is fetched again five seconds later and rebound, with the
 * subscription added to the fragment's disposables.
 */
package com.elnovik.features.soapbox;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.elnovik.BaseActivity;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.concurrent.TimeUnit;

public class BaseSoapboxAdapterListener extends SoapboxManager.SoapboxListener {

    private final BaseFragment baseFragment;

    private String mailbox;
    private final SoapboxAdapter soapboxAdapter;
    private final SoapboxManager soapboxManager;
    private final ListModelFactory listModelFactory;
    private final RecyclerView recyclerView;
    private final BaseErrorHandler errorHandler;
    private final SoapboxActionListener soapboxActionListener;

    /**
     * The fragment must implement SoapboxActionListenerProvider and its activity must be a
     * BaseActivity, or these casts throw ClassCastException. The listener the fragment provides is
     * passed to every row this class creates.
     */
    public BaseSoapboxAdapterListener(String mailbox, SoapboxAdapter adapter, BaseFragment fragment, RecyclerView recyclerView) {
        this.mailbox = mailbox;
        if (TextUtils.isEmpty(this.mailbox)) {
        }
        this.soapboxAdapter = adapter;
        this.baseFragment = fragment;
        this.soapboxManager = fragment.getManagersProvider().getSoapboxManager();
        this.recyclerView = recyclerView;
        this.listModelFactory = new ListModelFactory((BaseActivity) fragment.getActivity(), new ImageLoader(fragment.getActivity()));
        this.errorHandler = new BaseErrorHandler(fragment.getActivity(), recyclerView);
        this.soapboxActionListener = ((SoapboxActionListenerProvider) fragment).provideSoapboxListener();
    }

    @Override
    public void onSoapboxEntryCreated(final SoapboxEntry entry) {
        if (TextUtils.isEmpty(mailbox) || mailbox.equals(entry.mailbox)) {
            // type 4 is an answer: refresh its question instead of adding a new row
            if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                SoapboxAnswer soapboxAnswer = (SoapboxAnswer) entry;
                // Only the question's row is refreshed, found by the answer's mailbox and
                // questionID; nothing happens if that question is not in the list.
                rebind(soapboxAnswer.mailbox, soapboxAnswer.questionID);
            } else {
                final SoapboxViewModel newModel = soapboxManager.createViewModel(entry);
                // An entry already in the list is only rebound with PAYLOAD_REBIND, never added a
                // second time.
                int idx = soapboxAdapter.indexOfID(newModel.entry.getID());
                if (idx == -1) {
                    // The entry goes in at position 0 and the list scrolls to it, so the newest
                    // entry is visible.
                    soapboxAdapter.addModel(listModelFactory.createSoapbox(newModel, soapboxActionListener), 0);
                    recyclerView.scrollToPosition(0);
                } else {
                    soapboxAdapter.notifyItemChanged(idx, BaseSoapboxListModel.PAYLOAD_REBIND);
                }
            }
        }
        // This refetch runs even when the mailbox filter above rejected the entry, because rebind
        // applies the filter again to the fetched entry.
        if (entry.getType() != SoapboxEntry.TYPE_ANSWER) {
            // Refetch in 5 sec delay
            Observable<SoapboxViewModel> obs = soapboxManager.getViewModel(SoapboxViewModel.class, entry.getType(), entry.getID(), -1L, true);
            // The delay chain waits five seconds, then subscribes to the view model observable and
            // takes its first item. If the observable completes empty, an error is raised and only
            // logged. Results arrive on the main thread because rebind touches the adapter.
            baseFragment.getDisposables().add(Single.just("").delay(5, TimeUnit.SECONDS)
                    .flatMap(s-> obs.firstOrError())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
                        @Override
                        public void onSuccess(SoapboxViewModel viewModel) {
                            rebind(viewModel.entry);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.LOGIP(SoapboxManager.TAG, "Error fetching view model for updating open graph");
                        }
                    }));
        }
    }

    @Override
    public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
        // The base handling runs before the list is touched.
        super.onAnswerAccepted(answer, question);
        // The row is rebound only if the question is shown; rebind then also applies the mailbox
        // filter to the question.
        if (soapboxAdapter.indexOfID(question.getID()) != -1) {
            rebind(question);
        }
    }

    @Override
    public void onEntryDeleted(SoapboxEntry entry) {
        super.onEntryDeleted(entry);
        if (TextUtils.isEmpty(mailbox) // all mailbox based soapbox view model can use this callback
                || mailbox.equals(entry.mailbox)) {
            final int idx = soapboxAdapter.indexOfID(entry.getID());
            if (idx != -1) {
                // The row is removed through its model, not its index.
                soapboxAdapter.removeModel(soapboxAdapter.getModelAt(idx));
            }
        }
    }

    @Override
    public void onEntryEdited(SoapboxEntry entry) {
        super.onEntryEdited(entry);
        rebind(entry);
    }

    @Override
    public void onEntryVoted(SoapboxEntry entry, boolean isUpVote) {
        super.onEntryVoted(entry, isUpVote);
        rebind(entry);
    }

    @Override
    public void onPollResultReceived(SoapboxEntry entry) {
        super.onPollResultReceived(entry);
        rebind(entry);
    }

    /**
     * Uses the entry's own mailbox and id, so the mailbox filter is applied by the overload below.
     */
    public void rebind(SoapboxEntry entry) {
        rebind(entry.mailbox, entry.getID());
    }

    /**
     * Filters by mailbox, finds the row by id, lets it doRebind and then notifies it for a full
     * rebind; a row that is not a BaseSoapboxListModel is left alone. For example, with mailbox
     * set to a, an entry from mailbox b changes nothing, while an empty mailbox lets any matching
     * id refresh.
     */
    public void rebind(String mailbox, long id) {
        if (TextUtils.isEmpty(this.mailbox) || this.mailbox.equals(mailbox)) { // all mailbox based soapbox view model can use this callback
            int idx = soapboxAdapter.indexOfID(id);
            if (idx != -1) {
                RecyclerViewModel model = soapboxAdapter.getModelAt(idx);
                if (model != null && model instanceof BaseSoapboxListModel) {
                    ((BaseSoapboxListModel)model).doRebind();
                    soapboxAdapter.notifyItemChanged(idx);
                }
            }
        }
    }

    @Override
    public void onError(int what, Object... args) {
        // The error is shown only while the fragment is resumed and visible to the user. The row
        // refresh below runs either way.
        if (baseFragment.isResumed() && baseFragment.getUserVisibleHint()) {
            errorHandler.onError(what, args);
        }
        // When the first argument is a SoapboxEntry, its row is redrawn, with no mailbox check
        // here.
        if (args != null && args.length > 0 && args[0] instanceof SoapboxEntry) {
            SoapboxEntry entry = (SoapboxEntry) args[0];
            int idx = soapboxAdapter.indexOfID(entry.getID());
            if (idx != -1) {
                soapboxAdapter.notifyItemChanged(idx);
            }
        }
    }

    /**
     * A new mailbox filters only later events; rows already in the list stay.
     */
    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }
}
