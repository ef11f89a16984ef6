/*
 * Click listener for one article's option icons, built through Builder. onClick chooses the action
 * from the clicked view's id. Share goes to ShareLogic, read on web goes to the callback, and read
 * later flips the item's flag and starts SaveReadLaterService. More sources and videos open
 * ItemViewActivity on the cluster's related items: all of them, or only the ones with a positive
 * duration. An id it does not know does nothing.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.SaveReadLaterService;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.share.ShareLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the article's options bar: share, read on the web, read later, the cluster's other
 * sources and its videos. The pressed option is told by the view's id.
 */
public class ArticleOptionsListener implements View.OnClickListener {

    private final Context context;
    private final Clusters cluster;
    private final RelatedItems item;
    /**
     * May be null, and then the read-on-web option does nothing.
     */
    private final ItemViewActionListener readOnWebListener;
    /**
     * Sent as the "Shared from" parameter of the share event.
     */
    private final String shareTag;

    /**
     * The builder's fields are copied as they are and nothing is checked. A missing item or
     * cluster only fails when an option that uses it is pressed.
     */
    private ArticleOptionsListener(Builder builder) {
        this.context = builder.context;
        this.cluster = builder.cluster;
        this.item = builder.item;
        this.readOnWebListener = builder.readOnWebListener;
        this.shareTag = builder.shareTag;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewShareIcon) {
            new ShareLogic(context, item.uri, item.title, item.itemID)
                    .share(EventParameter.from("Shared from", shareTag), EventParameter.from("Item type", "Article"));
        } else if (id == R.id.imageViewWebviewIcon) {
            if (readOnWebListener != null) {
                readOnWebListener.onReadOnWeb(item);
            }
        } else if (id == R.id.imageViewReadLaterIcon) {
            toggleReadLater();
        } else if (id == R.id.option_more_sources) {
            // Logs the cluster's max items count, not the size of the list opened below.
            AnalyticsManager.log("User opened more sources", EventParameter.from("Sources", cluster.getMaxItemsCount()));
            openItems(cluster.getRelatedItems());
        } else if (id == R.id.option_videos) {
            // Uses the same rule as NumberOfVideosInCluster: an item is a video when its duration
            // is positive. For example, durations 0, 95, 0 and 30 give two videos, kept in list
            // order.
            List<RelatedItems> videos = new ArrayList<>();
            for (RelatedItems related : cluster.getRelatedItems()) {
                if (related.durationSeconds > 0) {
                    videos.add(related);
                }
            }
            AnalyticsManager.log("User opened videos", EventParameter.from("Videos", videos.size()));
            openItems(videos);
        }
    }

    /**
     * The item's flag changes at once, so the bar shows the new state; SaveReadLaterService stores
     * it and tells the screens.
     */
    private void toggleReadLater() {
        // The flag is flipped before the intent is built, so the "readLater" extra carries the new
        // state. An item that was not saved sends true.
        item.isReadLater = !item.isReadLater;
        Intent intent = new Intent(context, SaveReadLaterService.class);
        intent.putExtra("title", item.title);
        intent.putExtra("uri", item.uri);
        intent.putExtra("itemID", item.itemID);
        intent.putExtra("imageURL", item.thumbnailUrl);
        intent.putExtra("when", item.time);
        intent.putExtra("clusterID", cluster.clusterID);
        intent.putExtra("readLater", item.isReadLater);
        context.startService(intent);
    }

    /**
     * Pages through the given articles one by one ("more coverage"), starting with the first.
     */
    private void openItems(List<RelatedItems> items) {
        // An empty list, such as a cluster without videos, opens nothing.
        if (items == null || items.isEmpty()) {
            return;
        }
        // Only the ids go to ItemViewActivity, in list order. Index 0 and the first id together
        // select the first page.
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).itemID;
        }
        Intent intent = new Intent(context, ItemViewActivity.class);
        intent.putExtra("bundle_key_id", ids);
        intent.putExtra("bundle_index", 0);
        intent.putExtra("bundle_rel_item_id", ids[0]);
        intent.putExtra("bundle_showing_cluster", false);
        context.startActivity(intent);
    }

    /**
     * Each setter returns the builder so calls can be chained. build() works with any setter
     * skipped and leaves that field null.
     */
    public static class Builder {
        private Context context;
        private Clusters cluster;
        private RelatedItems item;
        private ItemViewActionListener readOnWebListener;
        private String shareTag;

        public Builder from(Context context) {
            this.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item) {
            this.item = item;
            return this;
        }

        public Builder readOnWebListener(ItemViewActionListener readOnWebListener) {
            this.readOnWebListener = readOnWebListener;
            return this;
        }

        public Builder shareTag(String shareTag) {
            this.shareTag = shareTag;
            return this;
        }

        public ArticleOptionsListener build() {
            return new ArticleOptionsListener(this);
        }
    }
}
