/*
 * Shows a congratulation screen for one badge, built in code with no layout file, from the
 * badgeType and badgeLevel extras. onCreate first checks the extras and finishes at once if they
 * are bad. It then builds a Badge, logs an analytics event and stacks title, badge picture, name,
 * level line and description in a vertical LinearLayout. The picture starts as a placeholder, and
 * loadBadgeImage swaps in the real drawable once it is built on a background thread. A Badges
 * button appears only for a logged-in user, and it and OK both close the screen.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.views.BadgeDrawable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Congratulates the user on a badge won or raised to a higher level. Extras: badgeType (one of the
 * Badge types) and badgeLevel (1 bronze to 3 gold). A logged-in user can go on to the badges of
 * their profile.
 */
public class WonBadgeActivity extends BaseActivity {
    private static final String TAG = "WonBadgeActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String badgeType = getIntent().getStringExtra("badgeType");
        int badgeLevel = getIntent().getIntExtra("badgeLevel", 0);
        // A missing badgeLevel extra reads as 0, so it fails the range check the same way as an
        // out-of-range value such as 4.
        if (TextUtils.isEmpty(badgeType) || badgeLevel < 1 || badgeLevel > 3) {
            LogUtils.LOGW(TAG, "No badge to show");
            finish();
            // The return is needed because finish() does not stop onCreate, so without it the
            // layout would still be built for a bad badge.
            return;
        }
        final Badge badge = new Badge();
        badge.badgeType = badgeType;
        badge.ownedLevel = badgeLevel;
        // Only these two badge types get the current locale's subsystem. For every other type,
        // subsystem stays unset.
        if (Badge.TYPE_READER.equals(badgeType) || Badge.TYPE_SUPERFAN.equals(badgeType)) {
            badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        }
        AnalyticsManager.log("User won badge", EventParameter.from("Badge", badgeType),
                EventParameter.from("Level", badgeLevel));

        // This one value sets the root padding, the image's top and bottom margins and the button
        // margins: full above Badges and half above OK, so 24 gives 12.
        int padding = CommonUtilities.getSizeInDp(this, 24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg));

        TextView title = centeredText(getString(R.string.congratulations), 28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        // The image is square, and the same size is passed to loadBadgeImage so the layered
        // drawable is built for the box it will fill.
        int size = CommonUtilities.getSizeInDp(this, 160);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_empty_badge);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
        imageParams.topMargin = padding;
        imageParams.bottomMargin = padding;
        root.addView(image, imageParams);
        // This returns at once, and ic_empty_badge stays visible until the drawable arrives.
        loadBadgeImage(image, badge, size);

        UserProfileManager manager = UserProfileManager.getInstance(this);
        TextView name = centeredText(manager.getBadgeNameAndLevel(badge), 20);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(name);
        // Level 1 shows the new-badge line, and levels 2 and 3 show the upgrade line.
        root.addView(centeredText(getString(badgeLevel == 1 ? R.string.notification_new_badge
                : R.string.notification_badge_upgrade), 16));
        TextView description = centeredText(UserProfileManager.getBadgeDescription(this, badge), 14);
        description.setTextColor(ContextCompat.getColor(this, R.color.default_text_color_lighter));
        root.addView(description);

        if (CommentsManager.isLoggedIn()) {
            Button badges = new Button(this);
            badges.setText(R.string.badges);
            badges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CommonUtilities.generateUserProfileIntent(WonBadgeActivity.this);
                    intent.putExtra("showBadges", true);
                    startActivity(intent);
                    // The screen finishes after opening the profile, so Back from the profile does
                    // not return to this screen.
                    finish();
                }
            });
            root.addView(badges, buttonParams(padding));
        }
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(ok, buttonParams(padding / 2));
        // The content view is set only once the whole tree is built, so each child is added while
        // the root is still detached.
        setContentView(root);
    }

    /**
     * Every text line shares centered gravity, a size in sp, the primary text color and a small
     * bottom padding. Callers then change the typeface or color on the returned view where needed.
     */
    private TextView centeredText(String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        view.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(this, 8));
        return view;
    }

    private LinearLayout.LayoutParams buttonParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * BadgeDrawable loads its pictures blocking, so it runs off the main thread.
     */
    private void loadBadgeImage(final ImageView image, final Badge badge, final int size) {
        // fromCallable builds the drawable on the io scheduler and delivers it on the main thread,
        // where views may be touched. The subscription is added to disposables.
        disposables.add(Single.fromCallable(() -> (Drawable) new BadgeDrawable(
                        BadgeDrawable.layersFromBadge(getApplicationContext(), badge, null, size, false)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Drawable>() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        // This replaces the placeholder set in onCreate.
                        image.setImageDrawable(drawable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the placeholder simply stays, and the screen still works.
                        LogUtils.LOGW(TAG, "Could not load badge picture: " + e.getMessage());
                    }
                }));
    }
}
