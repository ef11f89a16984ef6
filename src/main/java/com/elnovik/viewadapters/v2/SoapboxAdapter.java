/*
 * Soapbox feed adapter on top of AdsAdapter: it delegates binding to each row model, keeps rows in
 * step with SoapboxManager events, and triggers poll result fetches as poll rows come on screen.
 * The manager listener is added in onResume and removed in onPause, so the host must pair these
 * calls; between them, poll results, votes and edits each refresh the matching row.
 * removeEntriesWithAuthor and filterBlocked prune rows through AdsAdapter's removeEntries.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;

import java.util.List;

public class SoapboxAdapter extends AdsAdapter {

    private static final String TAG = SoapboxAdapter.class.getCanonicalName();

    /**
     * Package-visible so BlockedEntryPredicate can query deleted and reported state through the
     * adapter.
     */
    SoapboxManager soapboxManager;
    private SoapboxManager.SoapboxListener soapboxListener;

    public SoapboxAdapter(Context context, ManagersProvider managersProvider, List<AdConsumerV2> adConsumers) {
        super(context, adConsumers);
        soapboxManager = managersProvider.getSoapboxManager();
        // Each callback finds the row by entry ID and rebinds only that row; an ID for which
        // indexOfID returns -1 is ignored. Rebinding is what updates the vote tints and click
        // guards that BindingHelper sets from the metadata.
        soapboxListener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onPollResultReceived(SoapboxEntry entry) {
                int indexOf = indexOfID(entry.getID());
                if (indexOf != -1) {
                    notifyItemChanged(indexOf);
                }
                // Logs the found index and the current list size, including -1 misses.
                LogUtils.LOGIP(TAG, "idx of is %d on list with %d ", indexOf, models.size());
            }

            @Override
            public void onEntryVoted(SoapboxEntry entry, boolean isUpVote) {
                int indexOf = indexOfID(entry.getID());
                if (indexOf != -1) {
                    notifyItemChanged(indexOf);
                }
            }

            @Override
            public void onEntryEdited(SoapboxEntry entry) {
                int indexOf = indexOfID(entry.getID());
                if (indexOf != -1) {
                    notifyItemChanged(indexOf);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows whose view type is -1 are not bound by their model; they are collapsed instead.
        if (getItemViewType(position) == -1) {
            bindUnknown(holder, position);
        } else {
            models.get(position).onBindViewHolder(holder, position);
        }
    }

    // unknown item types are collapsed to zero height
    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Layout params can be null, in which case the row is left as it is.
        if (lp != null) {
            lp.height = 0;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Poll results are fetched only when a poll row is attached, and only if the manager says
        // they are needed. The holder is mapped to its entry by its current adapter position, so a
        // row whose position is unknown, such as one attached while an update is pending, is
        // skipped.
        if (holder instanceof SoapboxPollListModel.PollViewHolder
                && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            SoapboxPoll entry = (SoapboxPoll) getSoapboxEntry(holder);
            if (soapboxManager.shouldFetchPollResults(entry)) {
                soapboxManager.fetchPollResultsWithCallback(entry);
            }
        }
    }

    /**
     * Assumes the holder has a valid adapter position and that its model wraps a SoapboxViewModel;
     * the only caller checks the position and the PollViewHolder type first.
     */
    private SoapboxEntry getSoapboxEntry(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        RecyclerViewModel<?, RecyclerView.ViewHolder> recyclerViewModel = models.get(position);
        return ((SoapboxViewModel) recyclerViewModel.getModel()).entry;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Cancels running poll animations so they don't go on running on a view that may be reused
        // for another row.
        if (holder instanceof SoapboxPollListModel.PollViewHolder) {
            SoapboxPollListModel.PollViewHolder pollViewHolder = (SoapboxPollListModel.PollViewHolder) holder;
            pollViewHolder.pollOptionsContainer.animate().cancel();
            pollViewHolder.pollProgressBar.animate().cancel();
        }
    }

    public void onResume() {
        // Refreshes every row after the current message finishes, picking up changes made while
        // paused; Looper.myLooper() must be non-null, so this has to be called on a thread with a
        // Looper such as the main thread.
        new Handler(Looper.myLooper()).post(() -> notifyItemRangeChanged(0, getItemCount()));
        soapboxManager.addListener(soapboxListener);
    }

    public void onPause() {
        soapboxManager.removeListener(soapboxListener);
    }

    /**
     * Removes every row whose SoapboxViewModel entry has the given author; rows with other models
     * are kept. authorNetworkID must not be null, since equals is called on it.
     */
    public void removeEntriesWithAuthor(String authorNetworkID) {
        removeEntries(model -> {
            if (model.getModel() instanceof SoapboxViewModel) {
                SoapboxViewModel vm = (SoapboxViewModel) model.getModel();
                if (authorNetworkID.equals(vm.entry.authorNetworkID)) return true;
            }
            return false;
        });
    }

    /**
     * Applies the same test as BlockedEntryPredicate, deleted, reported or blocked author;
     * CommentsManager is fetched once per call and rows without a SoapboxViewModel are kept.
     */
    public void filterBlocked() {
        removeEntries(new Predicate<RecyclerViewModel>() {
            public CommentsManager commentsManager = CommentsManager.getInstance(context);

            @Override
            public boolean apply(RecyclerViewModel model) {
                if (model.getModel() instanceof SoapboxViewModel) {
                    SoapboxEntry entry = ((SoapboxViewModel) model.getModel()).entry;
                    return soapboxManager.isDeleted(entry) || soapboxManager.isReported(entry)
                            || commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
                }
                return false;
            }
        });
    }
}
