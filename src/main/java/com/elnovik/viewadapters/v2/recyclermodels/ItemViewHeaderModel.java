/*
 * Binds the header row for one RelatedItems entry: the cover image, the title, the metadata line,
 * the read-later icon and an options bar that shows counts of extra sources and videos. A full
 * bind first removes blocked source names from the item's Clusters and sizes the title from a
 * stored font increment. It then loads the cover and hides it when too little of the picture would
 * be visible. A payload bind only swaps the read-later icon. Both binds read the model and context
 * fields inherited from RecyclerViewModel. hideImage changes the holder's view tree by moving the
 * title container under another parent.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemViewHeaderModel extends RecyclerViewModel<RelatedItems, ItemViewHeaderModel.ViewHolder> {

    /**
     * Chooses cluster-style metadata text, and also decides whether the source and video count
     * labels in the options bar stay visible; it is set only in the constructor.
     */
    private boolean isShowingCluster;
    private final ArticleOptionsListener optionsListener;

    public ItemViewHeaderModel(Context context, ImageLoader imageLoader, RelatedItems relatedItems,
                               ArticleOptionsListener optionsListener, boolean isShowingCluster) {
        super(context, relatedItems);
        this.isShowingCluster = isShowingCluster;
        this.imageLoader = imageLoader;
        this.optionsListener = optionsListener;
    }

    /**
     * Declared after the constructor but assigned there; a full bind uses it once to load the
     * cover.
     */
    private ImageLoader imageLoader;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The base implementation is empty, so this call adds nothing; the icon update below is
        // all this path does.
        super.onBindViewHolder(holder, position, payloads);

        // Only the first payload is inspected. Other payloads, or a holder of another type, change
        // nothing, and no full rebind happens from here.
        if (payloads != null && payloads.size() > 0 && holder instanceof ViewHolder) {
           if ("EVENT_READ_ITEM_CHANGED".equals(payloads.get(0))) {
                if (model.isReadLater()) {
                    ((ViewHolder) holder).readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
                } else {
                    ((ViewHolder) holder).readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
                }
            }
        }
    }


    @Override
    public void onBindViewHolder(ItemViewHeaderModel.ViewHolder holder, int position) {

        // Without a model or its clusters the row is left as it is and a debug line is logged.
        if (model != null && model.clusters != null) {
            Clusters clusters = model.clusters;

            updateTextSize(holder);

            // Blocked source names are read from the database on every bind. filterBlockedSources
            // changes the Clusters object held by the model itself, and setItemToShow then marks
            // this item within the filtered clusters.
            Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());
            clusters.filterBlockedSources(blockedSources);
            clusters.setItemToShow(model.getItemID());

            boolean isLandscape = UIUtils.isLandscape(context);

            // Both colours come from the same resource and are only overridden to white in
            // landscape.
            int srcColor = ContextCompat.getColor(context, R.color.metadata_text_color);
            int timeColor = ContextCompat.getColor(context, R.color.metadata_text_color);

            if (isLandscape) {
                srcColor = Color.WHITE;
                timeColor = Color.WHITE;
            }

            holder.metadata.setText(CommonUtilities.getMetadataText(context, isShowingCluster, model, srcColor, timeColor, 0));

            // Layout params follow the photo type before loading. TYPE_NO_IMAGE and type 2 hide
            // the cover right away, but the load below is still started.
            int imageType = model.getPhoto().getType();
            ImageViewAspectRatioUtil.updateLayoutParams(imageType, holder.cover);
            if (imageType == Photo.TYPE_NO_IMAGE || imageType == 2) {
                hideImage(holder);
            }

            // In the listener, the parameter named model is the Photo and hides the outer model
            // field. Returning false from onException lets Glide handle the failure itself.
            // Returning true from onResourceReady means Glide will not set the drawable, so this
            // code must pass it to the target.
            imageLoader.loadImage(model.getPhoto(), holder.cover, true, new RequestListener<Photo, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Photo photo, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // calculate the image real shown area
                    int photoWidth = model.getWidth();
                    int photoHeight = model.getHeight();
                    int resourceWidth = resource.getIntrinsicWidth();
                    int resourceHeight = resource.getIntrinsicHeight();

                    // The larger of the two scale factors is used, so the share shown is
                    // scaledY/scaledX when the width scale wins. For example, a 1000x1000 photo
                    // delivered at 600x150 gives 0.6 and 0.15, and 150/(0.6*1000)=0.25, so the
                    // image is hidden.
                    float scaledX = (float) resourceWidth / (float) photoWidth;
                    float scaledY = (float) resourceHeight / (float) photoHeight;
                    float scaledBy = Math.max(scaledX, scaledY);
                    float imagePercentShown = resourceHeight / (scaledBy * photoHeight);
                    // At or below a third, the drawable is never handed to the target and the
                    // cover stays unfilled; otherwise it is set with no transition.
                    if (imagePercentShown <= 0.33) {
                        hideImage(holder);
                    } else {
                        target.onResourceReady(resource, null);
                    }
                    return true;
                }
            });

            holder.title.setText(CommonUtilities.safeMark(model.getTitle()));

            if (model.isReadLater()) {
                holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
            } else {
                holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
            }

            // The options views are looked up by id under the row root on every bind, not cached
            // in the ViewHolder.
            initOptionsBar(model.clusters, holder.root);

        } else {
            LogUtils.LOGD("Cluster/item is null!");
            return;
        }
    }

    /**
     * Converts the base dimension from pixels to sp and adds the stored increment, which defaults
     * to 0. For example, a base of 18sp with a stored increment of 2 gives 20sp.
     */
    private void updateTextSize(ViewHolder holder) {
        int fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private void initOptionsBar(Clusters clusters, View rootView) {
        // With 0 or 1 sources the container is disabled and its label cleared. The click listener
        // is attached only in the enabled branch.
        int sourcesCount = clusters.getMaxItemsCount();
        int videosCount = NumberOfVideosInCluster.getNumbersOfVideos(clusters.getRelatedItems());
        final TextView textViewSourcesIcon = (TextView) rootView.findViewById(R.id.option_more_sources_text);
        final TextView textViewVideosIcon = (TextView) rootView.findViewById(R.id.option_videos_text);
        final ImageView moreSourceIcon = (ImageView) rootView.findViewById(R.id.option_more_sources_icon);
        final ImageView videoIcon = (ImageView) rootView.findViewById(R.id.option_videos_icon);
        final ViewGroup sourcesContainer = (ViewGroup) rootView.findViewById(R.id.option_more_sources);
        final ViewGroup videoContainer = (ViewGroup) rootView.findViewById(R.id.option_videos);
        final ImageView imageViewShareIcon = (ImageView) rootView.findViewById(R.id.imageViewShareIcon);
        final ImageView imageViewWebviewIcon = (ImageView) rootView.findViewById(R.id.imageViewWebviewIcon);
        final ImageView imageViewReadLaterIcon = (ImageView) rootView.findViewById(R.id.imageViewReadLaterIcon);

        if (sourcesCount <= 1) {
            sourcesContainer.setEnabled(false);
            moreSourceIcon.setEnabled(false);
            textViewSourcesIcon.setText("");
        } else {
            moreSourceIcon.setEnabled(true);
            sourcesContainer.setEnabled(true);
            textViewSourcesIcon.setText(String.valueOf(sourcesCount));
            sourcesContainer.setOnClickListener(optionsListener);
        }

        // The web view, read-later and share icons get the shared listener whatever the counts
        // are.
        imageViewWebviewIcon.setOnClickListener(optionsListener);
        imageViewReadLaterIcon.setOnClickListener(optionsListener);
        imageViewShareIcon.setOnClickListener(optionsListener);

        if (videosCount > 0) {
            videoContainer.setEnabled(true);
            videoIcon.setEnabled(true);
            textViewVideosIcon.setText(String.valueOf(videosCount));
            videoContainer.setOnClickListener(optionsListener);
        } else {
            videoIcon.setEnabled(false);
            videoContainer.setEnabled(false);
            textViewVideosIcon.setText("");
        }

        // Only the count labels are hidden and disabled here; the enabled state set above on the
        // containers and icons is kept.
        if (!isShowingCluster) {
            textViewSourcesIcon.setVisibility(View.GONE);
            textViewVideosIcon.setVisibility(View.GONE);

            textViewSourcesIcon.setEnabled(false);
            textViewVideosIcon.setEnabled(false);
        }

        // The read-later icon is left out because it shows its own drawable for each state.
        tintOptions(imageViewWebviewIcon,
                imageViewShareIcon, videoIcon,
                moreSourceIcon);
    }

    /**
     * Applies the selector_article_option colour state list to each view, so the tint follows each
     * view's enabled and pressed states.
     */
    void tintOptions(View... views) {
        for (View v : views) {
            UIUtils.tintViewWithColorStateList(v, R.color.selector_article_option);
        }
    }

    /**
     * Needs context to be an Activity for the toolbar height cast. The options bar's top margin is
     * changed in place, even when the landscape branch below is skipped.
     */
    private void hideImage(ViewHolder holder) {
        LinearLayout options = (LinearLayout) holder.root.findViewById(R.id.options);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) options.getLayoutParams();
        lp.topMargin = UIUtils.getToolbarHeight((Activity) context);

        // Runs only in landscape and only once the cover has a measured height. It turns the title
        // area into a plain block with black text and 16 units of top padding, computed by
        // getSizeInDp.
        if (UIUtils.isLandscape(context) && holder.cover.getHeight() != 0) {
            ViewGroup titleParent = (ViewGroup) holder.title.getParent();
            titleParent.setBackgroundColor(Color.TRANSPARENT);
            titleParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int padding = CommonUtilities.getSizeInDp(context, 16);
            titleParent.setPadding(0, padding, 0, 0);
            holder.title.setTextColor(Color.BLACK);
            ((ViewGroup) titleParent.getParent()).removeView(titleParent);
            LinearLayout fragContainer = (LinearLayout) holder.root.findViewById(R.id.frag_container);
            // The index plus one puts the title directly after the options bar.
            fragContainer.addView(titleParent, fragContainer.indexOfChild(options) + 1);
            ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_NO_IMAGE, holder.cover);
            holder.cover.invalidate();
            holder.cover.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        // View type id for this row; it must differ from the other models' types, such as 9105 and
        // 9113.
        return 9100;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Item and content use the same itemID test, so a change in any other field is not
        // reported as a content change.
        if (isSameModelClass(other)) {
            RelatedItems otherModel = (RelatedItems) other.getModel();
            return otherModel.itemID == model.itemID;
        }
        return false;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (isSameModelClass(other)) {
            RelatedItems otherModel = (RelatedItems) other.getModel();
            return otherModel.itemID == model.itemID;
        }
        return false;
    }

    /**
     * Caches the row views; the title is looked up as a TextViewPlus and kept as a TextView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView title;
        private TextView metadata;
        private ImageView readLaterIcon;
        private ViewGroup root;

        public ViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            cover = (ImageView) v.findViewById(R.id.cover);
            title = (TextViewPlus) v.findViewById(R.id.textViewArticleTitle);
            metadata = (TextView) v.findViewById(R.id.metadata);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
        }
    }
}
