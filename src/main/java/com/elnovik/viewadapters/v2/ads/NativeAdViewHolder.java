package com.elnovik.viewadapters.v2.ads;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;

/**
 * Holds the views of a native ad row. Every layout of NativeAdCarrier.getLayoutResourceId uses
 * the same ids; a view a layout does not have stays null. The network adapters fill these views.
 */
public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    /** The inflated row itself. */
    public View root;
    /** The view that takes the ad's clicks: R.id.container, or the root when there is none. */
    public ViewGroup container;
    public CardView card;
    public TextView title;
    public TextView description;
    public TextView action;
    public TextView sponsor;
    public ViewGroup sponsorContainer;
    /** The ad's main image; a com.facebook.ads.MediaView in the Facebook layouts. */
    public View cover;
    public View coverParent;
    public ImageView brandLogo;
    public View starsContainer;
    public View bottomDivider;
    /** The network's ad choices view, once an adapter made one. */
    public View adChoice;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        root = itemView;
        findViews(itemView);
    }

    /**
     * Looks the views up inside the given view, which may be the root or a layout inflated into it
     * later (see NativeSharethroughAdsAdapter.initializeSharethroughViewHolder).
     */
    void findViews(View parent) {
        View containerView = parent.findViewById(R.id.container);
        if (containerView instanceof ViewGroup) {
            container = (ViewGroup) containerView;
        } else if (parent instanceof ViewGroup) {
            container = (ViewGroup) parent;
        }
        card = (CardView) parent.findViewById(R.id.card);
        title = (TextView) parent.findViewById(R.id.ad_title);
        description = (TextView) parent.findViewById(R.id.ad_description);
        action = (TextView) parent.findViewById(R.id.ad_action);
        sponsor = (TextView) parent.findViewById(R.id.ad_sponsor);
        sponsorContainer = (ViewGroup) parent.findViewById(R.id.sponsor_container);
        cover = parent.findViewById(R.id.cover);
        coverParent = parent.findViewById(R.id.cover_parent);
        brandLogo = (ImageView) parent.findViewById(R.id.brand_logo);
        starsContainer = parent.findViewById(R.id.stars_container);
        bottomDivider = parent.findViewById(R.id.bottom_divider);
    }
}
