/*
 * Binds one LoginIdentity row of a follow list to a RecyclerView ViewHolder. Each row shows the
 * avatar and display name, a follow/following button, and opens the user's profile when the row is
 * tapped. Follow state is read from the UserProfileManager singleton on every bind, and that sets
 * the button's text and colour. The click handler reads the state again when tapped and routes to
 * onFollow or onUnfollow on the supplied listener. The row for the signed-in user hides the
 * button.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class UserFollowListModel extends RecyclerViewModel<LoginIdentity, UserFollowListModel.ViewHolder> {

    /**
     * May be null, in which case button taps do nothing; the row itself never changes follow
     * state.
     */
    private final ActionListener actionListener;
    private final ImageLoader imageLoader;

    public UserFollowListModel(Context context, LoginIdentity profile, ActionListener actionListener, ImageLoader imageLoader) {
        super(context, profile);
        this.actionListener = actionListener;
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Avatar
        imageLoader.loadUserAvatar(holder.avatar, model.networkName, model.userName);

        // Display Name
        holder.displayName.setText(model.displayName);

        final UserProfileManager userProfileManager = UserProfileManager.getInstance(context);

        // User click CTA: toggles follow state
        View.OnClickListener ctaListener = v -> {
            if (actionListener != null) {
                if (userProfileManager.isFollowingUser(model)) {
                    actionListener.onUnfollow(model);
                } else {
                    actionListener.onFollow(model);
                }
            }

        };
        holder.followCTA.setOnClickListener(ctaListener);

        // Current user?
        if (CommentsManager.isCurrentUser(model.userName)) {
            // Hide CTA
            holder.followCTA.setVisibility(View.GONE);
        } else {
            // CTA visible, show follow or following
            holder.followCTA.setVisibility(View.VISIBLE);

            // Currently following?
            if (userProfileManager.isFollowingUser(model)) {
                // Visible text, following
                holder.followCTA.setText(context.getString(R.string.following));

                // accent background
                holder.followCTA.setBackground(UIUtils.getRoundedCornerDrawable(context, R.color.accent, 4));
            } else {
                // Visible text, follow
                holder.followCTA.setText(context.getString(R.string.follow));

                // accent2 background
                holder.followCTA.setBackground(UIUtils.getRoundedCornerDrawable(context, R.color.accent2, 4));
            }
        }

        // Click goes to user profile
        holder.itemView.setOnClickListener(v -> AppNavigator.startUserProfile((BaseActivity) context, model));
    }

    @Override
    public int getItemType() {
        // The same constant for every instance, so all follow-list rows report one item type.
        return 9118;
    }

    @Override
    public long getItemId() {
        // The stable id is the identity's int hashCode widened to long, so identities with equal
        // hashes report the same id.
        return model.hashCode();
    }

    /**
     * Holds the three child views, looked up once from the row layout so that binding does not
     * repeat findViewById.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView displayName;
        TextView followCTA;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            displayName = (TextView) itemView.findViewById(R.id.text_display_name);
            followCTA = (TextView) itemView.findViewById(R.id.text_cta);
        }
    }

    /**
     * The row hands follow and unfollow requests to the caller through this callback; applying
     * them is the caller's job.
     */
    public interface ActionListener {
        void onFollow(LoginIdentity loginIdentity);
        void onUnfollow(LoginIdentity loginIdentity);
    }

}
