/*
 * Stand-in for the Sharethrough SDK: the view a Sharethrough creative is put into. It inflates the
 * given layout into itself and finds the creative's views by the given ids (-1 for none).
 */
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class BasicAdView extends FrameLayout {

    private int titleViewId = -1;
    private int descriptionViewId = -1;
    private int advertiserViewId = -1;
    private int thumbnailId = -1;
    private int brandLogoId = -1;
    private int slugId = -1;

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the optoutId argument, so no opt-out view is looked up or set up.
     */
    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailId, int optoutId,
                                       int brandLogoId, int slugId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.advertiserViewId = advertiserViewId;
        this.thumbnailId = thumbnailId;
        this.brandLogoId = brandLogoId;
        this.slugId = slugId;
    }

    private View find(int id) {
        return id == -1 ? null : findViewById(id);
    }

    public TextView getTitle() {
        return (TextView) find(titleViewId);
    }

    public TextView getDescription() {
        return (TextView) find(descriptionViewId);
    }

    public TextView getAdvertiser() {
        return (TextView) find(advertiserViewId);
    }

    public View getThumbnail() {
        return find(thumbnailId);
    }

    public ImageView getBrandLogo() {
        return (ImageView) find(brandLogoId);
    }

    TextView getSlug() {
        return (TextView) find(slugId);
    }
}
