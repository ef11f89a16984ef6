/*
 * Fetches the comments JSON for the cluster of the item id in params[0] from the current locale's
 * content host and parses it with Gson. The comments are flattened and filtered on the background
 * thread, then reported to the listener on the main thread. An empty body, a null parse or any
 * exception gives a null result, which is reported as onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.Gson;

/**
 * Reloads the comments of the cluster of the item id in params[0], flattened and filtered like
 * the first load in GetItemViewExtrasTask.
 */
public class GetClustersCommentsTask extends RetryNetworkTask<Long, Void, ClusterComments> {
    private static final String TAG = GetClustersCommentsTask.class.getSimpleName();
    private final TaskListener<ClusterComments> listener;

    public GetClustersCommentsTask(Context context, TaskListener<ClusterComments> listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ClusterComments doInBackground(Long... params) {
        try {
            // With content host "H/" and id 42 this gives "H/api3/get_cluster_comments/42.json".
            // An empty params array throws here; the exception is caught, and the task returns
            // null.
            String webService = String.format("%1$sapi3/get_cluster_comments/%2$d.json",
                    LocaleManager.getInstance().getCurrentLocale().getContentHost(), params[0]);
            String data = execute(webService);
            if (!TextUtils.isEmpty(data)) {
                ClusterComments comments = new Gson().fromJson(data, ClusterComments.class);
                if (comments != null) {
                    comments.assureFlatten();
                    comments.filter(CommentsManager.getInstance(context), 0);
                    return comments;
                }
            }
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not load cluster comments: %s", e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ClusterComments result) {
        // The superclass handling runs before the listener is told.
        super.onPostExecute(result);
        // With no listener, the result is dropped.
        if (listener != null) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }
}
