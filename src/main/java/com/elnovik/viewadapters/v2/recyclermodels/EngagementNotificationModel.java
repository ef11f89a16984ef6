/*
 * Renders one user-engagement notification row in a RecyclerView and sets what happens when it is
 * tapped. onBindViewHolder picks a binder from the engagement-type string. Each binder fills the
 * holder's image, text, time and points views and installs one of two click listeners: one opens
 * the item screen, the other opens soapbox screens. Holders are reused across rows of different
 * types, so each binder sets visibility and image styling itself instead of relying on earlier
 * state. A tap records the engagement as clicked through UserProfileManager, and
 * setContainerBackground reads that state on every bind to choose the seen or unseen background.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.BaseActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Photo;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;

/**
 * RecyclerViewModel for new user engagement
 */
public class EngagementNotificationModel extends NotificationRecyclerViewModel<UserEngagement, EngagementNotificationModel.EngagementViewHolder> {
    /**
     * Created once per model from the constructor context. It loads avatars for most types and the
     * item photo for tagged items.
     */
    private final ImageLoader imageLoader;
    private final IStringHelper stringsHelper;
    /**
     * Singleton for the constructor context, read by setContainerBackground on every bind.
     */
    private final UserProfileManager userProfileManager;

    /**
     * Soapbox taps cast this context to Activity or BaseActivity to launch screens, so it must be
     * one of those for those taps to work.
     */
    public EngagementNotificationModel(Context context, UserEngagement model, IStringHelper stringsHelper) {
        super(context, model);
        imageLoader = new ImageLoader(context);
        this.stringsHelper = stringsHelper;
        userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(EngagementViewHolder holder, int position) {
        // Each comparison puts the literal first, so a null type falls through to the hidden
        // branch instead of throwing.
        String type = model.getEngagementType();
        setContainerBackground(holder.container, model);
        // Reset to visible first, because a recycled holder may still be hidden from an earlier
        // row of an unrecognised type.
        holder.container.setVisibility(View.VISIBLE);
        if ("GOT-REPLIES-ON-COMMENT".equals(type)) {
            bindCommentReplied(holder);
        } else if ("GOT-VOTES-ON-COMMENT".equals(type)) {
            bindCommentVoted(holder);
        } else if ("TAGGED-AN-ITEM".equals(type)) {
            bindItemTagged(holder);
        }  else if ("POLL-VOTES".equals(type)) {
            bindPollVoted(holder);
        } else if ("UGC-ENTRY-DISCUSSION".equals(type)) {
            bindUGCEntryDiscussion(holder);
        } else if ("UGC-ENTRY-VOTES".equals(type)) {
            bindUGCEntryVoted(holder);
        } else {
            // An unrecognised type hides the whole row instead of showing the views left from a
            // previous bind.
            holder.container.setVisibility(View.GONE);
        }
    }

    /**
     * Discussion on a user-generated soapbox entry; the avatar is the first user's, or the empty
     * one when there is none.
     */
    private void bindUGCEntryDiscussion(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);

        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
        // A 60dp corner radius and a 1dp border give the round avatar look. They are set on every
        // bind because bindItemTagged clears both on the same shared holder.
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        int type = model.getDetails().getSoapboxType(model.getEngagementType());
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        // soapbox type 0 is a poll entry
        int textId = type == SoapboxEntry.TYPE_POLL ?
                R.string.engagement_discussion_poll_entry : R.string.engagement_discussion_post_entry;
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());
            holder.text.setText(Html.fromHtml(context.getString(textId,
                    firstUser.getDisplayName(), model.getDetails().headline)));
        } else {
            // No first user: the empty avatar and no name, not those of the holder's last row.
            imageLoader.loadUserAvatar(holder.image, null, null);
            holder.text.setText(Html.fromHtml(context.getString(textId, "", model.getDetails().headline)));
        }
    }

    /**
     * Votes on a user-generated entry. The larger direction picks both the count and the verb, and
     * a tie goes to upvotes: up 3 / down 3 shows 3 up-voted, while up 2 / down 5 shows 5
     * down-voted. The string helper builds the text from these values and the soapbox type.
     */
    private void bindUGCEntryVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);

        holder.points.setVisibility(View.GONE);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int voteCount;
        String upvoted;
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            voteCount = model.getDetails().upvotes;
            upvoted = context.getString(R.string.up_voted);
        } else {
            voteCount = model.getDetails().downvotes;
            upvoted = context.getString(R.string.down_voted);
        }
        int type = model.getDetails().getSoapboxType(model.getEngagementType());
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());
        } else {
            imageLoader.loadUserAvatar(holder.image, null, null);
        }
        holder.text.setText(stringsHelper.getSoapboxVotesText(model, voteCount, upvoted, type));
    }

    /**
     * A poll-votes row shows no actor, so the image is hidden and the text formats the headline
     * with the total vote count.
     */
    private void bindPollVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);

        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.text.setText(Html.fromHtml(context.getString(R.string.engagement_poll_votes,
                model.getDetails().headline, model.getDetails().totalVotes)));
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
    }

    /**
     * Replies on a comment: an article comment opens the item screen, and any other comment opens
     * the soapbox flow. The avatar is the first user's, or the empty one when there is no first
     * user.
     */
    public void bindCommentReplied(EngagementViewHolder holder) {
        if ( model.getDetails().isArticleComment()) {
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }
        int countPoints = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(context, countPoints, R.string.points, true, 1.75f));
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);

        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());
        } else {
            imageLoader.loadUserAvatar(holder.image, null, null);
        }
        holder.text.setText(stringsHelper.getCommentRepliesText(model));
    }

    /**
     * Votes on a comment, with the points and divider shown. The points figure is the details'
     * points only when upvotes are at least downvotes, and 0 otherwise. For example, with 12
     * points, up 4 / down 1 shows 12, but up 1 / down 4 shows 0.
     */
    public void bindCommentVoted(EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment()) {
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);
        int countPoints = model.getDetails().points;
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int voteCount;
        String upvoted;
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            voteCount = model.getDetails().upvotes;
            upvoted = context.getString(R.string.up_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context, countPoints, R.string.points, true, 1.75f));
        } else {
            voteCount = model.getDetails().downvotes;
            upvoted = context.getString(R.string.down_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context, 0, R.string.points, true, 1.75f));
        }
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());
        } else {
            imageLoader.loadUserAvatar(holder.image, null, null);
        }
        holder.text.setText(stringsHelper.getCommentVotesText(model, voteCount, upvoted));
    }

    /**
     * A tagged item shows the item's photo instead of an avatar. The image is hidden when there is
     * no photo or the photo has no image.
     */
    public void bindItemTagged(EngagementViewHolder holder) {
        setOnClickListenerForItemView(holder);
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.text.setText(stringsHelper.getItemTaggedText(model));
        int countPoints = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(context, countPoints, R.string.points, true, 1.75f));
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
        Photo photo = model.getDetails().getPhoto();
        if (photo == null || !photo.hasImage()) {
            holder.image.setVisibility(View.GONE);
        } else {
            // Clear the rounding and border left by other binders so the photo draws as a plain
            // rectangle.
            holder.image.setCornerRadius(0.0f);
            holder.image.setBorderWidth(0.0f);
            holder.image.setOval(false);
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo, holder.image, false, null);
        }
    }

    /**
     * A tap opens ItemViewActivity on a one-item list at index 0. The details' itemId serves as
     * both that list entry and the related item id.
     */
    public void setOnClickListenerForItemView(EngagementViewHolder holder) {
        // Set click listener to open itemViewActivity
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before navigating, so the next bind of this row shows the seen
                // background if the engagement is high priority.
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                Intent intentItemViewActivity = new Intent(v.getContext(), ItemViewActivity.class);
                long[] itemsIds = {model.getDetails().itemId};
                intentItemViewActivity.putExtra("bundle_key_id", itemsIds);
                intentItemViewActivity.putExtra("bundle_index", 0);
                intentItemViewActivity.putExtra("bundle_rel_item_id",
                        model.getDetails().itemId);
                intentItemViewActivity.putExtra("bundle_showing_cluster",
                        true);
                long commentId = model.getDetails().commentId;
                // A value of -1 means there is no comment, and in that case the comment extra is
                // left out entirely.
                if(commentId != -1L) {
                    intentItemViewActivity.putExtra("bundle_comment_id", commentId);
                }
                v.getContext().startActivity(intentItemViewActivity);
            }
        });
    }

    /**
     * A tap opens a soapbox screen for the id chosen by getId. It launches from the constructor
     * context cast to an activity, not from the clicked view's context.
     */
    public void setOnClickListenerForSoapbox(EngagementViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                long commentId = model.getDetails().commentId;
                final int soapboxEntryType = model.getDetails().getSoapboxType(model.getEngagementType());
                final boolean isQuestion = soapboxEntryType == SoapboxEntry.TYPE_QUESTION;
                // Only a positive comment id on a question opens the comments screen; every other
                // case opens the detailed soapbox with the raw comment id.
                if (commentId > 0) {
                    if (isQuestion) {
                        // The comment id is not forwarded on this path: -1 is passed in its place,
                        // and the soapbox type is converted to a comment type.
                        AppNavigator.startCommentsActivity((Activity) context, getId(model), -1L,
                                SoapboxEntry.toCommentType(soapboxEntryType));
                    } else {
                        AppNavigator.startDetailedSoapbox((BaseActivity) context, getId(model), soapboxEntryType, commentId,
                                false, "");
                    }
                } else {
                    AppNavigator.startDetailedSoapbox((BaseActivity) context, getId(model), soapboxEntryType, commentId,
                            false, "");
                }
            }
        });
    }

    /**
     * The target id depends on the type: comment replies and votes use itemId, POLL-VOTES uses
     * pollID, and every other type, including both UGC types, uses objectID.
     */
    private long getId(UserEngagement model) {
        return ("GOT-REPLIES-ON-COMMENT".equals(model.engagementType)
            || "GOT-VOTES-ON-COMMENT".equals(model.engagementType)
                ? model.getDetails().itemId
                : ("POLL-VOTES".equals(model.engagementType)
                ? model.getDetails().pollID
                : model.getDetails().objectID));
    }

    /**
     * Only a high-priority engagement can show the unseen background, and only until it is marked
     * clicked. All other engagements always get the seen background.
     */
    private void setContainerBackground(View v, UserEngagement engagement) {
        if (UserProfileManager.isHighPriority(engagement)) {
            /*check if highpriority engagement is already clicked*/
            boolean isClicked = userProfileManager.isEngagementClicked(engagement);
            if (isClicked) {
                v.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                v.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            v.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    @Override
    public int getItemType() {
        // Constant type code for engagement rows, distinct from 9114 and 9106 used by the video
        // and image models.
        return 1;
    }

    /**
     * One holder layout serves every engagement type. Its views are looked up once and reused,
     * which is why every binder sets visibility again on each bind.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public RoundedImageView image;
        public TextView text;
        public TextView metadata;
        public TextView points;
        public View divider;

        public EngagementViewHolder(View view) {
            super(view);
            // The casts assume the layout's container is a ViewGroup and its image is a
            // RoundedImageView. A layout with other view classes fails here with
            // ClassCastException.
            container = (ViewGroup) view.findViewById(R.id.container);
            image = (RoundedImageView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.engagement_text);
            metadata = (TextView) view.findViewById(R.id.engagement_metadata);
            points = (TextView) view.findViewById(R.id.points);
            divider = view.findViewById(R.id.divider);
        }
    }
}
