/*
 * Binds one poll entry into a recycler row: it loads the author avatar, inflates one option row
 * per poll option, and then shows a progress bar, the vote results or clickable options. Which of
 * these appears depends on expiry, whether the user has voted and whether results are loaded. Both
 * binding modes read back the inflated rows by child index through fillOptionsCollections, so the
 * rows must be inflated before either runs. A vote tap dims the options and fades in the progress
 * bar while the row is marked transient. The next results bind clears that mark. The metadata line
 * gains a final-results or time-left label and a vote count.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import static com.elnovik.utilities.LogUtils.LOGD;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.PollOptionTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SoapboxPollListModel extends BaseSoapboxListModel<SoapboxPoll, SoapboxPollListModel.PollViewHolder> {
    /**
     * Used only to inflate the per-option rows into the holder's options container.
     */
    private final LayoutInflater inflater;

    public SoapboxPollListModel(Context context, SoapboxViewModel<SoapboxPoll> viewModel, ManagersProvider managersProvider, SoapboxActionListener listener, LayoutInflater inflater, ImageLoader imageLoader) {
        super(context, viewModel, listener, managersProvider, imageLoader);
        this.inflater = inflater;
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        imageLoader.loadUserAvatar(holder.avatar, model.entry.authorNetwork, model.entry.authorNetworkID);
        holder.avatar.setOnClickListener(view -> bindingHelper.handleAvatarClick(view.getContext(), model.entry));

        // The holder may be reused from another entry, so the progress bar is hidden and old rows
        // are removed; without removeAllViews the rows from earlier binds would pile up.
        LOGD("POLL RES", "Reset progress");
        holder.pollProgressBar.setVisibility(View.GONE);
        holder.pollOptionsContainer.removeAllViews();
        if (model.entry.options != null) {
            for (int x = 0; x < model.entry.options.size(); x++) {
                // attachToRoot is true, so each row is appended in order and child i matches
                // option i, which fillOptionsCollections relies on; null options inflate nothing.
                inflater.inflate(R.layout.poll_option_row, holder.pollOptionsContainer, true);
            }
        }

        // An expired poll shows results only if a pollResult exists and it either has votes or
        // this is the detailed view. For example, an expired poll with a pollResult but null votes
        // shows the progress bar in the list.
        if (model.entry.isPollExpired()) {
            if (model.entry.pollResult != null && (model.entry.pollResult.votes != null || isDetailedView)) {
                bindPollResults(holder);
            } else {
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // For an open poll, a user who has voted sees results or a spinner, and everyone else
            // gets tappable options.
            boolean userCastedPoll = soapboxManager.hasUserCastedVote(model.entry);

            if (userCastedPoll) {
                LOGD("POLL RES", "Casted poll");
                // In the detailed view this branch calls bindPollResults even when pollResult is
                // null; that method then binds nothing and only logs.
                if (model.entry.pollResult == null && !isDetailedView) {
                    LOGD("POLL RES", "polLResult is null, showing progrssbar");
                    holder.pollProgressBar.setVisibility(View.VISIBLE);
                } else {
                    LOGD("POLL RES", "binding poll results");
                    bindPollResults(holder);
                }

            } else {
                bindPollOptions(holder);
            }
        }

        // The expand button forwards the entry to the listener only when one is set.
        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoapboxPollListModel.this.listener != null) {
                    SoapboxPollListModel.this.listener.onSoapboxEntryActionExpand(model.entry);
                }
            }
        });

    }

    /**
     * Requires both options and pollResult; if either is null, it only logs and leaves the freshly
     * inflated rows unfilled.
     */
    private void bindPollResults(final PollViewHolder holder) {
        if (model.entry.options != null && model.entry.pollResult != null) {

            //reset the poll animation property
            if (ViewCompat.hasTransientState(holder.itemView)) {
                // Clears the transient state set by animateOnPollVoted so the RecyclerView can
                // recycle this row again.
                ViewCompat.setHasTransientState(holder.itemView, false);
            }

            holder.pollOptionsContainer.setVisibility(View.VISIBLE);
            // After a vote the options sit at alpha 0.3 from animateOnPollVoted; here they fade
            // back to full over 200 ms.
            if (holder.pollOptionsContainer.getAlpha() < 1f) {
                ViewPropertyAnimator optionsAnimator = holder.pollOptionsContainer.animate().alpha(1f).setDuration(200l);
                optionsAnimator.start();
            }

            // In results mode a tap never votes; it only explains why, with a closed message if
            // expired and an already-voted message otherwise.
            final View.OnClickListener pollResultsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (model.entry.isPollExpired()) {
                        Snackbar.make(holder.itemView, R.string.poll_closed, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(holder.itemView, R.string.already_voted, Snackbar.LENGTH_LONG).show();
                    }
                }
            };

            List<PollOptionTextView> optionTextViews = new ArrayList<PollOptionTextView>();
            List<TextView> percentTextViews = new ArrayList<TextView>();
            List<ViewGroup> optionContainers = new ArrayList<ViewGroup>();

            fillOptionsCollections(holder.pollOptionsContainer, optionTextViews, percentTextViews,
                    optionContainers);

            // Options that are null or empty are skipped and their inflated rows are left as they
            // are. The lists come from the same options list, so index i is always in range.
            for (int i = 0; i < model.entry.options.size(); i++) {
                String option = model.entry.options.get(i);
                if (!TextUtils.isEmpty(option)) {
                    PollOptionTextView optionText = optionTextViews.get(i);
                    TextView percentText = percentTextViews.get(i);
                    ViewGroup optionContainer = optionContainers.get(i);

                    optionText.setVisibility(View.VISIBLE);
                    optionText.setPollOption(option);
                    optionText.setTag(option);
                    // Passes this option's vote count, the total votes and whether the current
                    // user picked this option.
                    optionText.initPostVote(model.entry.pollResult.countOf(option),
                            model.entry.pollResult.getTotalVotes(),
                            soapboxManager.hasUserVotedOption(model.entry, option));

                    optionText.setOnClickListener(pollResultsClickListener);

                    // Uses a wider end padding than the 8 used before voting, while the percent
                    // label is visible beside the text.
                    UIUtils.setEndPadding(optionText, 52);
                    // The detailed view wraps the full option text, and the list truncates it to
                    // one line with an ellipsis.
                    if (isDetailedView) {
                        optionText.setEllipsize(null);
                        optionText.setSingleLine(false);
                    } else {
                        optionText.setEllipsize(TextUtils.TruncateAt.END);
                        optionText.setMaxLines(1);
                    }

                    percentText.setVisibility(View.VISIBLE);
                    // percentOf gives an integer that is formatted with a literal percent sign, so
                    // 42 becomes "42%".
                    percentText.setText(String.format("%1$d%%", model.entry.pollResult.percentOf(option)));
                    optionContainer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            LOGD("POLL RES", "Cant' bind null values.");
        }
    }

    /**
     * Pre-vote mode: the percent labels are hidden and each option reports a tap to the listener.
     * If options is null, nothing is bound.
     */
    private void bindPollOptions(final PollViewHolder holder) {
        if (model.entry.options != null) {
            List<PollOptionTextView> optionTextViews = new ArrayList<PollOptionTextView>();
            List<TextView> percentTextViews = new ArrayList<TextView>();
            List<ViewGroup> optionContainers = new ArrayList<ViewGroup>();

            fillOptionsCollections(holder.pollOptionsContainer, optionTextViews, percentTextViews,
                    optionContainers);

            for (int i = 0; i < model.entry.options.size(); i++) {
                String option = model.entry.options.get(i);

                if (!TextUtils.isEmpty(option)) {
                    PollOptionTextView optionText = optionTextViews.get(i);
                    TextView percentText = percentTextViews.get(i);
                    ViewGroup optionContainer = optionContainers.get(i);

                    percentText.setVisibility(View.GONE);
                    optionContainer.setVisibility(View.VISIBLE);
                    optionText.setVisibility(View.VISIBLE);

                    // The tag carries the option string, and the click handler reads it back to
                    // tell the listener which option was pressed.
                    optionText.setTag(option);
                    optionText.setPollOption(option);
                    optionText.initPreVote();
                    optionText.setClickable(true);

                    UIUtils.setEndPadding(optionText, 8);
                    if (isDetailedView) {
                        optionText.setEllipsize(null);
                        optionText.setSingleLine(false);
                    } else {
                        optionText.setEllipsize(TextUtils.TruncateAt.END);
                        optionText.setMaxLines(1);
                    }

                    optionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Rechecked at tap time because the vote state or expiry can change
                            // after the row was bound.
                            if (canCastVote()) {
                                // The dimming animation runs only for a logged-in user, but the
                                // listener is still called either way.
                                if (CommentsManager.isLoggedIn()) {
                                    animateOnPollVoted(holder);
                                }

                                if (SoapboxPollListModel.this.listener != null
                                        && v.getTag() instanceof String) {
                                    SoapboxPollListModel.this.listener.onPollOptionPressed(model.entry, (String) v
                                            .getTag());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Two models match when the base check passes and their entry IDs are equal.
        return isSameModelAndViewType(other) &&
               model.entry.getID() == other.getItemId();
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    /**
     * Collects each option's container, text view and percent view by child index. It expects the
     * container to hold at least options.size() inflated rows; a missing child would make the cast
     * yield null and findViewById fail.
     */
    private void fillOptionsCollections(ViewGroup pollOptionsContainer, List<PollOptionTextView> optionTextViews, List<TextView> percentTextViews, List<ViewGroup> optionContainers) {
        if (model.entry.options != null) {
            for (int i = 0; i < model.entry.options.size(); i++) {
                ViewGroup optionContainer = (ViewGroup) pollOptionsContainer.getChildAt(i);
                PollOptionTextView optionTextView = (PollOptionTextView) optionContainer.findViewById(R.id.text_option);
                TextView percentText = (TextView) optionContainer.findViewById(R.id.text_option_percent);

                optionTextViews.add(optionTextView);
                percentTextViews.add(percentText);
                optionContainers.add(optionContainer);
            }
        }
    }

    private void animateOnPollVoted(PollViewHolder holder) {
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            // Transient state keeps the RecyclerView from recycling this row while the animations
            // run.
            ViewCompat.setHasTransientState(holder.itemView, true);
        }

        // The options fade to alpha 0.3 over 600 ms. The progress bar grows from alpha 0 and scale
        // 0.3 to full size over 800 ms.
        ViewPropertyAnimator optionsAnimator = holder.pollOptionsContainer.animate().alpha(.3f).setDuration(600l);
        ViewPropertyAnimator progressAnimator = holder.pollProgressBar.animate().alpha(1f).scaleX(1f)
                .scaleY(1f).setDuration(800l);

        // The starting alpha and scale are set before the bar becomes visible and before start(),
        // so it does not flash at full size.
        ViewCompat.setAlpha(holder.pollProgressBar, 0f);
        ViewCompat.setScaleX(holder.pollProgressBar, .3f);
        ViewCompat.setScaleY(holder.pollProgressBar, .3f);
        holder.pollProgressBar.setVisibility(View.VISIBLE);

        optionsAnimator.start();
        progressAnimator.start();
    }

    /**
     * True only if the user has not voted, the poll is open and no results are present yet.
     */
    private boolean canCastVote() {
        return !soapboxManager.hasUserCastedVote(model.entry) && !model.entry.isPollExpired() && !(model.entry.hasPollResults());
    }

    @Override
    public int getItemType() {
        // Row view type for polls; posts use 9112 and questions use 9108.
        return 9111;
    }

    @Override
    protected void appendExtras(ArrayList<String> metadataList) {
        super.appendExtras(metadataList);
        // After the base extras, expired polls add a final-results label and open polls add the
        // time left.
        if (model.entry.isPollExpired()) {
            metadataList.add(context.getString(R.string.final_results));
        } else {
            // expirationDate is held in seconds and converted to milliseconds before it is
            // formatted.
            metadataList.add(context.getString(R.string.time_left, DateTimeUtil.formatDuration(TimeUnit.SECONDS.toMillis
                    (model.entry
                            .expirationDate))));
        }
        // totalVotes is passed twice: once to choose the plural form and once as the format
        // argument.
        metadataList.add(context.getResources().getQuantityString(R.plurals.votes_plurals, model.entry.totalVotes,
                model.entry.totalVotes));
    }

    /**
     * Trims the poll title in place on the shared entry before the model is built, and takes the
     * managers from the activity.
     */
    public static SoapboxPollListModel create(BaseActivity context, SoapboxViewModel<SoapboxPoll> viewModel, SoapboxActionListener actionListener, LayoutInflater inflater, ImageLoader imageLoader) {
        SoapboxPoll entry = viewModel.entry;
        if (!TextUtils.isEmpty(entry.title)) {
            entry.title = entry.title.trim();
        }
        return new SoapboxPollListModel(context, viewModel, context.getManagerProvider(), actionListener, inflater, imageLoader);
    }

    public static class PollViewHolder extends BaseSoapboxViewHolder {

        public ProgressBar pollProgressBar;
        public ViewGroup pollOptionsContainer;

        public PollViewHolder(View itemView) {
            super(itemView);
            // The progress bar and options container are looked up once here and reused on every
            // bind.
            pollProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_poll);
            pollOptionsContainer = (ViewGroup) itemView.findViewById(R.id.container_poll_options);
        }
    }
}
