/*
 * Handles taps on soapbox rows by calling SoapboxManager and then opening screens or changing the
 * list. isItemView chooses between two modes. In a list, taps open the detail screen, and deleted
 * or reported entries are dropped from the adapter. On a single-entry screen, the activity
 * finishes after a delete or report, and comments open the comments screen. Rows are matched to
 * entries by comparing the row model's item id with the entry id.
 */
package com.elnovik.features.soapbox;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;

import com.elnovik.BaseActivity;
import com.elnovik.di.ManagersProvider;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.social.CommentPostData;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

public class BaseSoapboxViewActionListener implements SoapboxActionListener {

    private final Context context;
    private final ManagersProvider managersProvider;
    private final SoapboxManager soapboxManager;
    private final BaseRecyclerViewAdapter adapter;
    private final FragmentManager fragmentManager;
    @Nullable private final BaseErrorHandler errorHandler;
    /**
     * False when the four-argument constructor is used.
     */
    private final boolean isItemView;

    public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter, BaseActivity activity,
                                         FragmentManager fragmentManager, @Nullable BaseErrorHandler errorHandler) {
        this(adapter, activity, fragmentManager, errorHandler, false);
    }

    public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter, BaseActivity activity,
                                         FragmentManager fragmentManager, @Nullable BaseErrorHandler errorHandler, boolean isItemView) {
        this.adapter = adapter;
        this.context = activity;
        this.fragmentManager = fragmentManager;
        // The managers are taken from the activity once, at construction.
        this.managersProvider = activity.getManagerProvider();
        this.soapboxManager = managersProvider.getSoapboxManager();
        this.isItemView = isItemView;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
        if (!isItemView) {
            // In item view, a tap on the entry does nothing.
            AppNavigator.startDetailedSoapbox((BaseActivity) context, entry, false);
        }
    }

    @Override
    public void onPollOptionPressed(final SoapboxPoll model, final String option) {
        soapboxManager.castPollVote(model, option);
    }

    @Override
    public void onSoapboxEntryVotePressed(final SoapboxEntry model, boolean isUpVote) {
        // The vote is sent first, then only the first row whose SoapboxViewModel item id equals
        // the entry id is notified; rows with other model types never match.
        soapboxManager.vote(model, isUpVote);
        int idx = adapter.indexOfModel(recyclerViewModel -> {
            Object dataModel = recyclerViewModel.getModel();
            if (dataModel instanceof SoapboxViewModel) {
                return ((SoapboxViewModel) dataModel).getItemId() == model.getID();
            }
            return false;
        });
        if (idx > -1) {
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        BottomSheetDialogFragment bottomSheetDialogFragment = SoapboxBottomSheetFragment.newInstance(entry);
        bottomSheetDialogFragment.show(fragmentManager, SoapboxBottomSheetFragment.class.getCanonicalName());
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        soapboxManager.block(entry);
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        // delete returns whether it went through; when it returns false, the screen and the list
        // stay as they are.
        if (soapboxManager.delete(entry)) {
            if (isItemView) {
                ((Activity)context).finish();
            } else {
                removeEntry(entry);
            }
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        // A report that goes through is treated like a delete: the screen closes or the row is
        // removed.
        if (soapboxManager.report(entry)) {
            if (isItemView) {
                ((Activity)context).finish();
            } else {
                removeEntry(entry);
            }
        }
    }

    @Override
    public void onQuestionCustomActionPressed(SoapboxEntry entry) {
        // An answer is accepted only when the current user owns its question, and otherwise
        // nothing happens. A question opens the answer composer with -1 as its second id, and any
        // other type does nothing.
        if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
            SoapboxAnswer answer = (SoapboxAnswer) entry;
            final boolean isQuestionOwner = soapboxManager.isQuestionOwner(answer.mailbox, answer.questionID);
            if (isQuestionOwner) {
                soapboxManager.acceptAnswer(answer, answer.questionID);
            }
        } else if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
            AppNavigator.startAnswerComposeActivity((BaseActivity) context, entry.getID(), -1);
        }
    }

    private void removeEntry(final SoapboxEntry entry) {
        // Every row whose view model item id equals the entry id is removed, so duplicates are
        // removed as well.
        adapter.removeEntries(recyclerViewModel -> {
            Object dataModel = recyclerViewModel.getModel();
            if (dataModel instanceof SoapboxViewModel) {
                return ((SoapboxViewModel) dataModel).getItemId() == entry.getID();
            }
            return false;
        });
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        if (!isItemView) {
            // In a list, a type other than question or answer opens the detail screen with its
            // last flag set to true, where a plain entry tap passes false.
            if (entry.getType() != SoapboxEntry.TYPE_QUESTION) {
                if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                    SoapboxAnswer answer = (SoapboxAnswer) entry;
                } else {
                    AppNavigator.startDetailedSoapbox((BaseActivity) context, entry, true);
                }
            }
        } else {
            // On the item screen, question comments use the entry id with -1 and the QUESTION
            // kind, while answer comments pass answerID and questionID with the ANSWER kind.
            if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                AppNavigator.startCommentsActivity((BaseActivity) context, entry.getID(), -1, CommentPostData.QUESTION);
            } else if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                SoapboxAnswer answer = (SoapboxAnswer) entry;
                AppNavigator.startCommentsActivity((BaseActivity) context, answer.answerID, answer.questionID, CommentPostData.ANSWER);
            }
        }
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // The compose screen gets the entry's own mailbox as its only target.
        AppNavigator.startSoapboxCompose((BaseActivity)context, entry, new String[]{ entry.mailbox });
    }

    @Override
    public void onBestAnswerPressed(SoapboxAnswer entry, long questionID) {
        soapboxManager.acceptAnswer(entry, questionID);
    }

    @Override
    public void onAutoAnswerStateChanged(SoapboxAnswer entry, boolean isAccepted) {
        // The manager is told first, then the decision is logged. On rejection, every auto answer
        // row is removed; on acceptance, the list is left as it is here.
        soapboxManager.onAutoAnswerEngaged(entry, isAccepted);
        AnalyticsManager.log("User interacted with bot answer", EventParameter.from("mailbox", entry.mailbox), EventParameter.from("decision", isAccepted ? "Accepted" : "Rejected"));
        // 9110 is the item type of the auto answer row
        Predicate<RecyclerViewModel> autoAnswerRows = recyclerViewModel -> recyclerViewModel.getItemType() == 9110;
        if (!isAccepted) {
            adapter.removeEntries(autoAnswerRows);
        }
    }
}
