/*
 * Stand-in for the Avocarrot SDK: the views one ad is bound into.
 */
package com.avocarrot.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder gathers the views that NativeAssetsAd.bindView writes into; that method reads only
 * the title, text, call-to-action and clickable views, so the icon, media container and ad choices
 * are carried but never filled.
 */
public class AdLayout {

    final View container;
    final TextView title;
    final TextView text;
    final TextView callToAction;
    final ImageView icon;
    final RelativeLayout mediaContainer;
    final ImageView adChoices;
    final List<View> clickableViews;

    private AdLayout(BuilderWithView builder) {
        container = builder.container;
        title = builder.title;
        text = builder.text;
        callToAction = builder.callToAction;
        icon = builder.icon;
        mediaContainer = builder.mediaContainer;
        adChoices = builder.adChoices;
        clickableViews = builder.clickableViews;
    }

    public static class BuilderWithView {
        private final View container;
        private TextView title;
        private TextView text;
        private TextView callToAction;
        private ImageView icon;
        private RelativeLayout mediaContainer;
        private ImageView adChoices;
        private final List<View> clickableViews = new ArrayList<>();

        public BuilderWithView(View container) {
            this.container = container;
        }

        public BuilderWithView setTitle(TextView title) {
            this.title = title;
            return this;
        }

        public BuilderWithView setText(TextView text) {
            this.text = text;
            return this;
        }

        public BuilderWithView setCallToAction(TextView callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public BuilderWithView setIcon(ImageView icon) {
            this.icon = icon;
            return this;
        }

        public BuilderWithView setMediaContainer(RelativeLayout mediaContainer) {
            this.mediaContainer = mediaContainer;
            return this;
        }

        public BuilderWithView setAdChoices(ImageView adChoices) {
            this.adChoices = adChoices;
            return this;
        }

        public BuilderWithView addClickableView(View view) {
            if (view != null) {
                clickableViews.add(view);
            }
            return this;
        }

        public AdLayout build() {
            return new AdLayout(this);
        }
    }
}
