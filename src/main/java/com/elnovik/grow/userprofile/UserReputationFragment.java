package com.elnovik.grow.userprofile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;

/**
 * The profile's reputation page: the user's points, and for each kind of badge what earns points
 * towards it. The profile arrives with the EVENT_UP_DATA broadcast of UserProfileActivity.
 */
public class UserReputationFragment extends ProfilePageFragment {

    private TextView pointsText;
    private TextView nameText;
    private LinearLayout actionsContainer;

    public static UserReputationFragment newInstance(String displayName, boolean isCurrentUser) {
        Bundle args = new Bundle();
        args.putString("bundle_display_name", displayName);
        args.putBoolean("bundle_is_current_user", isCurrentUser);
        UserReputationFragment fragment = new UserReputationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int padding = CommonUtilities.getSizeInDp(getContext(), 16);
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        nameText = new TextView(getContext());
        nameText.setGravity(Gravity.CENTER);
        nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color_lighter));
        content.addView(nameText);

        pointsText = new TextView(getContext());
        pointsText.setGravity(Gravity.CENTER);
        pointsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        pointsText.setTypeface(Typeface.DEFAULT_BOLD);
        pointsText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
        content.addView(pointsText);

        TextView pointsLabel = new TextView(getContext());
        pointsLabel.setGravity(Gravity.CENTER);
        pointsLabel.setText(R.string.points);
        content.addView(pointsLabel);

        actionsContainer = new LinearLayout(getContext());
        actionsContainer.setOrientation(LinearLayout.VERTICAL);
        actionsContainer.setPadding(0, padding, 0, 0);
        content.addView(actionsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bind();
        return scrollView;
    }

    @Override
    protected void bind() {
        if (pointsText == null) {
            return;
        }
        String displayName = getArguments().getString("bundle_display_name");
        nameText.setText(displayName);
        nameText.setVisibility(TextUtils.isEmpty(displayName) ? View.GONE : View.VISIBLE);
        pointsText.setText(userProfile != null ? String.valueOf(userProfile.totalPoints) : "-");

        actionsContainer.removeAllViews();
        if (userProfile == null || userProfile.badges == null) {
            return;
        }
        boolean isCurrentUser = getArguments().getBoolean("bundle_is_current_user");
        UserProfileManager manager = UserProfileManager.getInstance(getContext());
        for (Badge badge : userProfile.badges) {
            // Superfan badges earn nothing by action, and the points still missing are only the
            // user's own business.
            if (badge.isSuperFan() || badge.ownedLevel >= 3) {
                continue;
            }
            TextView row = new TextView(getContext());
            int padding = CommonUtilities.getSizeInDp(getContext(), 8);
            row.setPadding(0, padding, 0, padding);
            String action = UserProfileManager.getBadgeAction(getContext(), badge.badgeType);
            String text = manager.getBadgeName(badge) + ": " + action;
            if (isCurrentUser && badge.totalPointsForNextLevel > 0) {
                text += " (" + badge.totalPointsForNextLevel + " " + getString(R.string.points) + ")";
            }
            row.setText(text);
            actionsContainer.addView(row);
        }
    }
}
