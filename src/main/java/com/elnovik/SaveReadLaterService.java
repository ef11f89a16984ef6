package com.elnovik;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.util.List;

/**
 * Puts an article on (or, with readLater=false, takes it off) the read-later list, from the
 * article notification's action or the article's options bar. Extras: itemID, title, uri,
 * imageURL, when, and optionally clusterID and readLater (default true). An article not stored
 * yet is stored from these extras, so the read-later list can show it. The screens hear of the
 * change through the EVENT_READ_ITEM_CHANGED local broadcast.
 */
public class SaveReadLaterService extends IntentService {
    private static final String TAG = "SaveReadLaterService";

    public SaveReadLaterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        long itemID = intent.getLongExtra("itemID", 0);
        if (itemID == 0) {
            LogUtils.LOGW(TAG, "No item to read later");
            return;
        }
        boolean readLater = intent.getBooleanExtra("readLater", true);

        RelatedItemDBAdapter itemsAdapter = RelatedItemDBAdapter.getInstance(this);
        RelatedItems item = itemsAdapter.getRelatedItemsWithServerId((int) itemID);
        if (item == null) {
            item = new RelatedItems();
            item.itemID = itemID;
            item.title = intent.getStringExtra("title");
            item.uri = intent.getStringExtra("uri");
            String imageURL = intent.getStringExtra("imageURL");
            item.thumbnailUrl = TextUtils.isEmpty(imageURL) ? null : imageURL;
            item.time = intent.getLongExtra("when", System.currentTimeMillis());
            item.isReadLater = readLater;
            itemsAdapter.addRelatedItem(item);
        } else {
            item.isReadLater = readLater;
            itemsAdapter.updateRelatedItem(item);
        }

        long clusterID = intent.getLongExtra("clusterID", item.clusters != null ? item.clusters.clusterID : 0);
        // An item keeps one row, under the cluster of the row stored first: a save from the
        // notification, which knows no cluster (0), and one from the article meet there.
        ItemMetaDataDbAdapter metadataAdapter = ItemMetaDataDbAdapter.getInstance(this);
        List<ItemMetadata> rows = metadataAdapter.getReadItemByItemId(itemID);
        if (rows != null && !rows.isEmpty()) {
            clusterID = rows.get(0).getClusterID();
        }
        ItemMetadata metadata = new ItemMetadata();
        metadata.itemId = itemID;
        metadata.clusterID = clusterID;
        metadata.locale = LocaleManager.getInstance().getCurrentLocale().getLang();
        metadata.setReadLater(readLater);
        metadataAdapter.addReadItem(metadata, true);

        AnalyticsManager.log(readLater ? "Item saved for later" : "Item removed from read later",
                EventParameter.from("From", intent.hasExtra("clusterID") ? "Item" : "Notification"));

        Intent changed = new Intent("EVENT_READ_ITEM_CHANGED");
        changed.putExtra("itemID", itemID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(changed);

        // The article notification carrying the action has done its job; it used the item id as
        // its notification id.
        if (!intent.hasExtra("clusterID")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) itemID);
        }
    }
}
