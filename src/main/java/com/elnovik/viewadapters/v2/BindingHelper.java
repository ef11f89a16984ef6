/*
 * Provides the shared binding logic for soapbox rows: it builds the styled author-and-time header,
 * wires the comment and vote controls against the SoapboxManager's stored metadata, maps entry
 * types to icons and tint colors, fills the Open Graph link preview card, and styles the follow
 * button. The two public bindSoapboxOptions overloads only pick the matching views out of their
 * holder types and hand them to one private binder, so both row layouts behave alike. Vote state
 * is read from the manager at bind time, so the arrows and their click guards only change when the
 * row is bound again.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxViewHolder;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.views.NoUnderlineClickableSpan;

public class BindingHelper {

    /**
     * Supplies the SoapboxManager on each options bind; the manager is looked up per call rather
     * than kept in a field.
     */
    private ManagersProvider managersProvider;

    public BindingHelper(ManagersProvider managersProvider) {
        this.managersProvider = managersProvider;
    }

    /**
     * Returns the display name in bold and in its color, then a space and a bullet-prefixed post
     * time in the time color. Both pieces go through CommonUtilities.markAs with the RLM string
     * when CommonUtilities.isRTL() is true and the LRM string otherwise. A null or empty display
     * name becomes an empty string, leaving only the time.
     */
    public Spannable getSoapboxMetadata(SoapboxEntry entry, Context context) {
        final String displayName = TextUtils.isEmpty(entry.displayName) ? "" : entry.displayName;
        String time = " •  " + DateTimeUtil.getFormattedTime(entry.postTime);
        String name = displayName;

        if (CommonUtilities.isRTL()) {
            name = CommonUtilities.markAs(name, Constants.RLM_STRING);
            time = CommonUtilities.markAs(time, Constants.RLM_STRING);
        } else {
            name = CommonUtilities.markAs(name, Constants.LRM_STRING);
            time = CommonUtilities.markAs(time, Constants.LRM_STRING);
        }

        final int displayNameColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        final int timeColor = ContextCompat.getColor(context, R.color.comment_metadata_time);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = sb.length();
        sb.append(name);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(displayNameColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The click span covers only the name: the builder started empty, so 0 equals start, and
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the later space and time out of it. As with any
        // ClickableSpan, it only fires if the TextView showing it has a movement method such as
        // LinkMovementMethod. The profile opens only when UserProfileManager.isSupported() is
        // true.
        sb.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (UserProfileManager.isSupported()) {
                    Intent intent = CommonUtilities.generateUserProfileIntent(context, entry);
                    context.startActivity(intent);
                }
            }
        }, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(" ");
        start = sb.length();
        sb.append(time);
        sb.setSpan(new ForegroundColorSpan(timeColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Opens the author's profile under the same isSupported() check as the name span, so the
     * avatar and the name act alike.
     */
    public void handleAvatarClick(Context context, SoapboxEntry model) {
        if (UserProfileManager.isSupported()) {
            Intent intent = CommonUtilities.generateUserProfileIntent(context, model);
            context.startActivity(intent);
        }
    }

    /**
     * Binds the options row of a BaseSoapboxViewHolder, passing its customQuestionAction as the
     * optional question button.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(final BaseSoapboxViewHolder holder,
                                                                 T entry,
                                                                 final SoapboxActionListener listener) {
        bindSoapboxOptions(entry, listener,
                holder.comments, holder.voteCount, holder.upVote, holder.downVote, holder.customQuestionAction);
    }

    /**
     * Same as the overload above for the options list layout, whose question button is named
     * questionAction.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(final SoapboxOptionsListModel.ViewHolder holder,
                                                                T entry,
                                                                final SoapboxActionListener listener) {
        bindSoapboxOptions(entry, listener,
                holder.comments, holder.voteCount, holder.upVote, holder.downVote, holder.questionAction);
    }

    /**
     * Binds the comment label, net vote count, vote arrow tints and click handlers; questionAction
     * may be null when the layout has no question button, and then only that part is skipped.
     */
    private <T extends SoapboxViewModel> void bindSoapboxOptions(T viewModel,
                                                                 final SoapboxActionListener listener,
                                                                 TextView comments,
                                                                 TextView voteCount,
                                                                 ImageView upVote,
                                                                 ImageView downVote,
                                                                 @Nullable TextView questionAction) {
        final SoapboxEntry entry = viewModel.entry;
        final Context context = comments.getContext();
        final SoapboxManager soapboxManager = managersProvider.getSoapboxManager();
        int commentsCount = viewModel.getCommentsCount(context);

        // The comment icon always gets the default action tint, whatever the vote state.
        UIUtils.tintDrawables(comments, ContextCompat.getColor(context, R.color.comment_actions_default));
        // With a positive count the label is the number plus the plural string, e.g. 3 gives "3 "
        // followed by the comments plural for 3; zero or less shows the uppercased singular
        // comment string instead.
        if (commentsCount > 0) {
            comments.setText(String.valueOf(commentsCount).concat(" ")
                    .concat(context.getResources().getQuantityString(R.plurals.comments_plurals, commentsCount)));
        } else {
            comments.setText(context.getString(R.string.comment).toUpperCase());
        }

        // Net score, which can be negative: 5 up votes and 7 down votes show -2.
        voteCount.setText(String.valueOf(entry.upVotes - entry.downVotes));

        // May be null when the manager holds nothing for this entry; every use below checks for
        // that.
        final SoapboxMetadata metadata = soapboxManager.getMetadata(entry.getID());

        final int colorDownVoteChecked = ContextCompat.getColor(upVote.getContext(), R.color.comment_downvoted);
        final int colorUpVoteChecked = ContextCompat.getColor(upVote.getContext(), R.color.comment_upvoted);
        final int colorVoteDefault = ContextCompat.getColor(upVote.getContext(), R.color.comment_actions_default);
        // When there is no metadata or no vote in it, both arrows get the default tint. Existing
        // metadata tints toward whichever vote is set.
        if (metadata != null && metadata.isUpVoted()) {
            UIUtils.tintImageView(downVote, colorVoteDefault);
            UIUtils.tintImageView(upVote, colorUpVoteChecked);
        } else if (metadata != null && metadata.isDownVoted()) {
            UIUtils.tintImageView(upVote, colorVoteDefault);
            UIUtils.tintImageView(downVote, colorDownVoteChecked);
        } else {
            UIUtils.tintImageView(upVote, colorVoteDefault);
            UIUtils.tintImageView(downVote, colorVoteDefault);
        }

        comments.setOnClickListener(v -> {
            if (listener != null) listener.onCommentsPressed(entry);
        });

        // Pressing the arrow of a vote already set does nothing, so re-tapping up on an upvoted
        // entry sends no event, while tapping down on it sends a down vote. The check uses the
        // metadata captured at bind time, not the manager's current state, and a null listener
        // ignores the press.
        upVote.setOnClickListener(v -> {
            if (metadata == null || !metadata.isUpVoted()) {
                if (listener != null) listener.onSoapboxEntryVotePressed(entry, true);
            }
        });

        downVote.setOnClickListener(v -> {
            if (metadata == null || !metadata.isDownVoted()) {
                if (listener != null) listener.onSoapboxEntryVotePressed(entry, false);
            }
        });

        // Both visibility branches run on every bind so a recycled view never keeps the state of
        // its previous entry.
        if (questionAction != null) {
            questionAction.setOnClickListener(v -> {
                if (listener != null) listener.onQuestionCustomActionPressed(entry);
            });

            // the custom action is only shown for question entries
            if (viewModel.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                questionAction.setVisibility(View.VISIBLE);
            } else {
                questionAction.setVisibility(View.GONE);
            }

            // Resizes the create icon drawn on the button's right through UIUtils, with the size
            // argument 12.
            UIUtils.resizeRightDrawable(questionAction, 12, R.drawable.ic_create);
        }
    }

    /**
     * Maps poll, post and question types to their icons; any other type returns 0.
     */
    @DrawableRes
    public int getSoapboxImageSourceId(int type) {
        int src = 0;
        if (type == SoapboxEntry.TYPE_POLL) {
            src = R.drawable.ic_fab_poll;
        } else if (type == SoapboxEntry.TYPE_POST) {
            src = R.drawable.ic_fab_post;
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            src = R.drawable.ic_question;
        }
        return src;
    }

    /**
     * Maps the three entry types to their color resources; any other type falls back to the post
     * color.
     */
    @ColorRes
    public int getSoapboxTintColor(int type) {
        int color = R.color.community_post;
        if (type == SoapboxEntry.TYPE_POLL) {
            color = R.color.community_poll;
        } else if (type == SoapboxEntry.TYPE_POST) {
            color = R.color.community_post;
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            color = R.color.community_question;
        }
        return color;
    }

    /**
     * Fills the link preview card, or hides it when extras is null or not valid. Holders without
     * an ogCard are left untouched. Description and site name each hide their view when empty, and
     * every branch sets visibility explicitly so recycled rows don't keep the previous entry's
     * state.
     */
    public void bindOpenGraphModel(final OpenGraphModel extras, BaseSoapboxViewHolder holder) {
        Context context = holder.itemView.getContext();
        if (holder.ogCard != null) {
            if (extras != null && extras.isValid()) {
                holder.ogCard.setOnClickListener(v -> {
                    // YouTube links go to the video player, all others to the article reader, both
                    // with the same url.
                    if (extras.isYouTube()) {
                        CommonUtilities.playVideo(context, extras.url);
                    } else {
                        CommonUtilities.readArticle(context, extras.url);
                    }
                });

                holder.ogCard.setVisibility(View.VISIBLE);
                // Loads the preview image center-cropped, caching the source image on disk.
                Glide.with(holder.itemView.getContext()).load(extras.getImageUrl())
                        .centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ogCover);

                if (!TextUtils.isEmpty(extras.description)) {
                    holder.ogBody.setText(UIUtils.trimToReadMore(extras.description, holder.itemView.getContext()));
                    holder.ogBody.setVisibility(View.VISIBLE);
                } else {
                    holder.ogBody.setVisibility(View.GONE);
                }

                // The title is set with no empty check, unlike the body and the source below.
                holder.ogTitle.setText(extras.title);
                if (!TextUtils.isEmpty(extras.siteName)) {
                    holder.ogSource.setText(extras.siteName);
                    holder.ogSource.setVisibility(View.VISIBLE);
                } else {
                    holder.ogSource.setVisibility(View.GONE);
                }
            } else {
                holder.ogCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Styles the follow button for both states. Not following adds a white-tinted add icon on the
     * right; following clears all compound drawables, so the icon does not linger when the state
     * flips on the same view. Both backgrounds are rounded-corner drawables built with the radius
     * argument 4.
     */
    public static void updateFollowCTA(TextView cta, boolean isFollowing) {
        final Context context = cta.getContext();
        String text;
        Drawable background;
        if (isFollowing) {
            text = context.getString(R.string.following);
            background = UIUtils.getRoundedCornerDrawable(context, R.color.accent, 4);
            cta.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            text = context.getString(R.string.follow);
            background = UIUtils.getRoundedCornerDrawable(context, R.color.accent2, 4);
            cta.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_add), null);
            UIUtils.tintDrawables(cta, Color.WHITE);
        }
        cta.setBackground(background);
        cta.setText(text);
    }
}
