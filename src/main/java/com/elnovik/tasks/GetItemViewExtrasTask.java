/*
 * Loads an item's metadata and, when comments are enabled, its cluster comments, returning both in
 * one Response. Metadata follows the same path as GetItemExtrasTask: fetch by id, trim the preview
 * text, and for proprietary content parse the HTML into full content items. Comments are parsed,
 * flattened and filtered, and each item's tags from the same JSON are stored in TagsManager by
 * cluster and item id. doInBackground always returns a Response, so a failure arrives as a null
 * field in onSuccess rather than as onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.TagsManager;
import com.elnovik.fullcontent.FullContentItemProvider;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GetItemViewExtrasTask extends RetryNetworkTask<Long, Void, GetItemViewExtrasTask.Response> {
    private final boolean isProprietaryContent;
    /**
     * When true, the comments URL gets a timestamp parameter.
     */
    private final boolean fromNotification;
    private final TaskListener2<ItemMetadata, ClusterComments> listener;

    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> listener, Context context, boolean isProprietaryContent, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.isProprietaryContent = isProprietaryContent;
        this.fromNotification = fromNotification;
    }

    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> listener, Context context, boolean isProprietaryContent) {
        this(listener, context, isProprietaryContent, false);
    }

    @Override
    protected Response doInBackground(Long... params) {
        Response response = new Response();
        long itemId = params[0];
        response.metadata = getMetadata(itemId);
        // With comments disabled, clusterComments stays null.
        if (CommentsManager.isEnabled()) {
            response.clusterComments = getComments(itemId);
        }
        return response;
    }

    private ClusterComments getComments(long itemId) {
        TagsManager tagsManager = TagsManager.getInstance(context);
        // With content host "H/" and item 42 this gives "H/api3/get_cluster_comments/42.json".
        String webService = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), itemId);
        // add a timestamp parameter when opened from a notification
        if (fromNotification) {
            // The current time in milliseconds makes the URL differ on every call.
            webService = CommonUtilities.addURLParameter(webService, "t", String.valueOf(System.currentTimeMillis()));
        }
        String data = execute(webService);

        try {
            if (!TextUtils.isEmpty(data)) {
                final ClusterComments comments = new Gson().fromJson(data, ClusterComments.class);
                // Flattening runs before filtering so the filter sees the flattened comments.
                comments.assureFlatten();

                // Filter comments
                comments.filter(CommentsManager.getInstance(context), 0);

                long clusterID = comments.getClusterID();
                // The same body is parsed again as a raw tree, because tags are read from each
                // entry of its "items" array.
                JsonElement element = new JsonParser().parse(data);
                JsonArray jsonArray = element.getAsJsonObject().getAsJsonArray("items");
                // Tags are stored only when they may be shown, keyed by the comments' cluster id
                // and each entry's itemID.
                if (TagsManager.canShowTags()) {
                    for (JsonElement current : jsonArray) {
                        JsonArray jsonArrayTags = current.getAsJsonObject().getAsJsonArray("tags");
                        Type type = new TypeToken<List<Tag>>() {
                        }.getType();
                        List<Tag> tags = new Gson().fromJson(jsonArrayTags, type);
                        long tagsItemId = current.getAsJsonObject().get("itemID").getAsLong();
                        tagsManager.setTags(clusterID, tagsItemId, tags);
                    }
                }
                return comments;
            }
            return null;
        } catch (Exception exc) {
            // Any parse failure, such as a missing "items" array, discards the parsed comments;
            // tags already stored stay set.
            return null;
        }
    }

    @Nullable
    private ItemMetadata getMetadata(long itemId) {
        try {
            String apiURL = LocaleManager.getInstance().getItemUrl(itemId, isProprietaryContent);
            String data = execute(apiURL);
            if (!TextUtils.isEmpty(data)) {
                final ItemMetadata metadata = new Gson().fromJson(data, ItemMetadata.class);
                if (metadata != null) {
                    if (!TextUtils.isEmpty(metadata.previewText)) {
                        metadata.previewText = metadata.previewText.trim();
                    }
                    // if its a proprietary content
                    if (isProprietaryContent) {
                        apiURL = LocaleManager.getInstance().getItemHTMLUrl(itemId);
                        data = execute(apiURL);
                        FullContentItemProvider provider = new FullContentItemProviderImpl();
                        metadata.fullContentItems = provider.provideItems(data);
                    }
                    return metadata;
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            // The caught error leaves metadata null in the Response; comments are still fetched.
            LogUtils.LOGI("GetItemViewExtrasTask", "Could not load ItemMetadata");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null) {
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response.metadata, response.clusterComments);
            }
        }
    }

    /**
     * Either field may be null: metadata on failure, and clusterComments on failure or when
     * comments are disabled.
     */
    public static class Response {
        public ItemMetadata metadata;
        public ClusterComments clusterComments;
    }
}
