/*
 * Shows an Open Graph link preview as a card with a cover loaded by Glide, a title, an optional
 * description trimmed for read-more and an optional site name. Tapping the card plays the URL as a
 * video when the model reports YouTube, and otherwise opens it as an article. The stable id comes
 * from the URL's hash.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;

public class OpenGraphListModel extends RecyclerViewModel<OpenGraphModel, OpenGraphListModel.ViewHolder> {

    public OpenGraphListModel(Context context, OpenGraphModel model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // If the layout has no og_card view, or there is no model, nothing is bound.
        if (holder.ogCard == null || model == null) {
            return;
        }

        // Setting the listener on each bind replaces the one left from a previous binding of this
        // holder.
        holder.ogCard.setOnClickListener( v -> {
            if (model.isYouTube()) {
                CommonUtilities.playVideo(context, model.url);
            } else {
                CommonUtilities.readArticle(context, model.url);
            }
        });

        holder.ogCard.setVisibility(View.VISIBLE);

        // centerCrop fills the cover, and the SOURCE strategy keeps the downloaded original on
        // disk rather than resized copies.
        Glide.with(context)
                .load(model.getImageUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.ogCover);

        // A null or empty description hides the body; the site name below follows the same rule,
        // while the title is always set.
        if (!TextUtils.isEmpty(model.description)) {
            holder.ogBody.setText(UIUtils.trimToReadMore(model.description, context));
            holder.ogBody.setVisibility(View.VISIBLE);
        } else {
            holder.ogBody.setVisibility(View.GONE);
        }

        holder.ogTitle.setText(model.title);

        if (!TextUtils.isEmpty(model.siteName)) {
            holder.ogSource.setText(model.siteName);
            holder.ogSource.setVisibility(View.VISIBLE);
        } else {
            holder.ogSource.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        // Item and content matching are not overridden here, so any two Open Graph rows match by
        // class alone.
        return 9113;
    }

    @Override
    public long getItemId() {
        // Equal URLs give the same id, but two different URLs can share a hash and so an id; a
        // null url throws.
        return model.url.hashCode();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup ogContainer;
        public TextView ogBody;
        public TextView ogTitle;
        public TextView ogSource;
        public ImageView ogCover;
        public CardView ogCard;

        public ViewHolder(View v) {
            super(v);
            ogCard = (CardView) v.findViewById(R.id.og_card);
            ogContainer = (ViewGroup) v.findViewById(R.id.og_container);
            ogTitle = (TextView) v.findViewById(R.id.og_title);
            ogBody = (TextView) v.findViewById(R.id.og_body);
            ogSource = (TextView) v.findViewById(R.id.og_source);
            ogCover = (ImageView) v.findViewById(R.id.og_cover);
        }
    }
}
