package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Loads the cluster that holds the item id in params[0] from the static host.
 */
public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {
    private static final String TAG = GetSingleClusterTask.class.getSimpleName();

    public interface GetSingleClusterTaskListener {
        void onSuccess(Clusters result);

        void onError();
    }

    private final GetSingleClusterTaskListener listener;
    private final boolean fromNotification;

    public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.fromNotification = fromNotification;
    }

    @Override
    protected Clusters doInBackground(Long... params) {
        try {
            String url = LocaleManager.getInstance().getSingleClusterURL(params[0]);
            // As for the comments in GetItemViewExtrasTask: a cluster opened from a notification
            // may be newer than a cached copy, so the URL is made unique.
            if (fromNotification) {
                url = CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis()));
            }
            String data = execute(url);
            if (!TextUtils.isEmpty(data)) {
                Clusters cluster = new Gson().fromJson(data, Clusters.class);
                // The server never sends the user's read-later flag: the items take the stored one.
                if (cluster != null && cluster.getRelatedItems() != null) {
                    HashMap<Long, boolean[]> stored = ItemMetaDataDbAdapter.getInstance(context).getReadItemMap();
                    for (RelatedItems item : cluster.getRelatedItems()) {
                        item.isReadLater = stored.containsKey(item.itemID) && stored.get(item.itemID)[1];
                    }
                }
                return cluster;
            }
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not load cluster: %s", e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Clusters result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }
}
