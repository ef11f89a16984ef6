/*
 * Rebuilds the article's tag row on each bind. The tags come from TagsManager for the item's
 * clusters, and each one becomes a TextView chip created afresh in the holder's horizontal
 * container. A chip's look depends on whether TagsManager reports a vote for that tag, given this
 * item and the cluster item ids read from DataManager. The whole row is hidden when tags may not
 * be shown or none exist, and a payload bind simply repeats the full bind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;

import java.util.List;

/**
 * The article's tags: one chip per tag with the number of users who gave it. A tap votes for the
 * tag through the listener. The tag the user voted for is highlighted.
 */
public class ItemViewTagsModel extends RecyclerViewModel<RelatedItems, ItemViewTagsModel.ViewHolder> {

    /**
     * Receives every chip tap, with the item id and the tapped tag.
     */
    private final TagsManager.TagsActionsListener listener;
    private final TagsManager tagsManager;

    public ItemViewTagsModel(Context context, RelatedItems item, TagsManager.TagsActionsListener listener) {
        super(context, item);
        this.listener = listener;
        this.tagsManager = TagsManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A vote arrives as a Tag payload; the chips are rebuilt with the new counts.
        if (holder instanceof ViewHolder) {
            // The payloads themselves are not read, and a holder of another type is left
            // untouched.
            onBindViewHolder((ViewHolder) holder, position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Recycled holders still carry the previous chips, so these are cleared first, before the
        // hidden case too.
        holder.tagsContainer.removeAllViews();
        // Items without clusters skip the tag lookup and fall into the hidden case below.
        List<Tag> tags = model.clusters != null ? tagsManager.getTags(model.clusters, model.itemID) : null;
        if (!TagsManager.canShowTags() || tags == null || tags.isEmpty()) {
            holder.root.setVisibility(View.GONE);
            return;
        }
        holder.root.setVisibility(View.VISIBLE);
        // Ids of all items in the clusters, passed to isTagVoted together with this item's id.
        final List<Long> itemIds = DataManager.getInstance().getAllItemIds(model.clusters);
        int padding = CommonUtilities.getSizeInDp(context, 8);
        for (final Tag tag : tags) {
            TextView chip = new TextView(context);
            // A tag named "x" with a count of 3 reads "x 3", while a count of 0 or less shows only
            // the name.
            chip.setText(tag.getCount() > 0 ? tag.getName() + " " + tag.getCount() : tag.getName());
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Horizontal padding is twice the vertical: 16 dp across and 8 dp up and down.
            chip.setPadding(padding * 2, padding, padding * 2, padding);
            boolean voted = tagsManager.isTagVoted(tag, model.itemID, itemIds);
            chip.setTextColor(ContextCompat.getColor(context, voted ? R.color.white : R.color.text_primary));
            chip.setBackground(UIUtils.getRoundedCornerDrawable(context, voted ? R.color.accent : R.color.default_bg, 16));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tag is the loop's final copy, so each chip reports its own tag.
                    listener.onItemTagged(model.itemID, tag);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves an 8 dp gap after each chip, including the last one.
            lp.rightMargin = padding;
            holder.tagsContainer.addView(chip, lp);
        }
    }

    @Override
    public int getItemType() {
        return 9104;
    }

    /**
     * The item view must be a LinearLayout; a title and a scrolling row of chips are added to it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public LinearLayout tagsContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            // An item view that is not a LinearLayout makes this cast throw.
            root = (LinearLayout) itemView;
            int padding = CommonUtilities.getSizeInDp(context, 8);

            TextView title = new TextView(context);
            title.setText(R.string.tags_title);
            title.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
            title.setPadding(0, padding, 0, padding);
            root.addView(title);

            HorizontalScrollView scroll = new HorizontalScrollView(context);
            // The chip row scrolls sideways with no visible bar.
            scroll.setHorizontalScrollBarEnabled(false);
            tagsContainer = new LinearLayout(context);
            tagsContainer.setOrientation(LinearLayout.HORIZONTAL);
            tagsContainer.setPadding(0, 0, 0, padding);
            scroll.addView(tagsContainer);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
