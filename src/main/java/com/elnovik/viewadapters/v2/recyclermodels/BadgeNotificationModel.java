/*
 * Binds a badge-related user engagement into a notification row. The row shows a message chosen by
 * engagement type, a badge image produced by a background task, the formatted engagement time, and
 * a background that marks unclicked high-priority engagements. Tapping the row records the
 * engagement as clicked through the shared UserProfileManager instance, then opens the user
 * profile with the badges section requested. BadgeEngagementViewHolder resolves the row's views
 * once, so each bind only fills them.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.strings.IStringHelper;

/**
 * Row model for engagements whose details describe a badge; the engagement and context are stored
 * by the superclass constructor as model and context.
 */
public class BadgeNotificationModel extends NotificationRecyclerViewModel<UserEngagement, BadgeNotificationModel.BadgeEngagementViewHolder> {
    private final IStringHelper stringsHelper;
    private final UserProfile userProfile;
    /**
     * Cached at construction so the background choice does not look the manager up on every bind.
     */
    private final UserProfileManager userProfileManager;

    public BadgeNotificationModel(Context context, UserEngagement engagement, IStringHelper stringsHelper, UserProfile profile) {
        super(context, engagement);
        this.stringsHelper = stringsHelper;
        this.userProfile = profile;
        this.userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(BadgeEngagementViewHolder holder, int position) {
        holder.container.setVisibility(View.VISIBLE);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is recorded before navigating, but the background is not recomputed
                // here, so the seen look appears only when the row is next bound.
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                // Show the user's badges.
                Intent intent = CommonUtilities.generateUserProfileIntent((Activity) v.getContext());
                intent.putExtra("showBadges", true);
                v.getContext().startActivity(intent);
            }
        });
        setContainerBackground(holder.container, model);

        // Create fake model
        Badge badge = new Badge();
        // Only level, type and subsystem are copied from the engagement details, and this partial
        // Badge is what both the text helper and the badge task receive.
        badge.ownedLevel = model.getDetails().ownedLevel;
        badge.badgeType = model.getDetails().badgeType;
        badge.subsystem = model.getDetails().subsystem;

        // Set the text for the engagement type
        if ("BADGE-OBTAINED".equals(model.getEngagementType())) {
            // The constants sit on the left so a null engagement type matches nothing instead of
            // throwing; an unrecognized type leaves whatever text the view already holds.
            holder.text.setText(stringsHelper.getBadgeObtainedString(badge));
        } else if ("BADGE-GOT-DUSTY".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_got_dusty));
        } else if ("BADGE-CLEAN-AGAIN".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_cleaned_title));
        }

        CreateBadgeTask task = new CreateBadgeTask();
        task.init(holder.image, userProfile, badge, false);
        // Running on the thread pool executor lets badge tasks for several rows run in parallel
        // instead of queueing on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String time = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(time);
    }

    /**
     * The background shows as unseen only when the engagement is high priority and not yet
     * clicked; every low-priority engagement uses the seen background.
     */
    private void setContainerBackground(View view, UserEngagement eng) {
        if (UserProfileManager.isHighPriority(eng)) {
            boolean isClicked = userProfileManager.isEngagementClicked(eng);
            if (isClicked) {
                view.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                view.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            view.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    @Override
    public int getItemType() {
        return 2;
    }

    public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView metadata;
        public ImageView image;
        public ViewGroup container;

        public BadgeEngagementViewHolder(View v) {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            image = (ImageView) v.findViewById(R.id.image);
            text = (TextView) v.findViewById(R.id.engagement_text);
            metadata = (TextView) v.findViewById(R.id.engagement_metadata);
        }
    }
}
