package com.elnovik.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.views.BadgeDrawable;
import com.elnovik.utilities.LogUtils;

/**
 * Builds a badge image off the main thread (BadgeDrawable loads its layers with blocking Glide
 * calls) and puts it into the given ImageView. Call init before executing.
 */
public class CreateBadgeTask extends AsyncTask<Void, Void, Drawable> {
    private static final String TAG = CreateBadgeTask.class.getSimpleName();

    private ImageView   imageView;
    private Context     context;
    private UserProfile userProfile;
    private Badge       badge;
    private boolean     canShowProgress;

    /**
     * @param userProfile     the owner's profile, needed for the progress ring; may be null
     * @param canShowProgress whether the progress ring towards the next level is drawn
     */
    public void init(ImageView imageView, UserProfile userProfile, Badge badge, boolean canShowProgress) {
        this.imageView = imageView;
        this.context = imageView.getContext().getApplicationContext();
        this.userProfile = userProfile;
        this.badge = badge;
        this.canShowProgress = canShowProgress;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        try {
            return new BadgeDrawable(BadgeDrawable.layersFromBadge(context, badge, userProfile, 0, canShowProgress));
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not create badge: %s", e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }
}
