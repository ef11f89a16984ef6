package com.elnovik.extras;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the tags users gave the articles of each cluster and the user's own tag votes. A user
 * gives at most one tag per cluster; the vote is stored locally (ItemMetadata.activeTag) and sent
 * to the content host.
 */
public class TagsManager {

    private static final String TAG = "TagsManager";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String URL_VOTE_TAG;

    private static TagsManager instance;

    private final ItemMetaDataDbAdapter metadataAdapter;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * itemId -> the tags users gave that item, as last fetched with the cluster's comments.
     */
    private final Map<Long, List<Tag>> tags = new HashMap<>();

    /**
     * Notified when the user tags an item.
     */
    public interface TagsActionsListener {
        void onItemTagged(long itemId, Tag tag);
    }

    public static synchronized TagsManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagsManager(context.getApplicationContext());
        }
        return instance;
    }

    private TagsManager(Context context) {
        metadataAdapter = ItemMetaDataDbAdapter.getInstance(context);
        updateURLs();
    }

    public static void updateURLs() {
        URL_VOTE_TAG = LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/vote_tag.json";
    }

    /**
     * Tags are words of the app's own language, so they are not shown in a foreign language.
     */
    public static boolean canShowTags() {
        return !LocaleManager.getInstance().isForeignLanguage();
    }

    public synchronized void setTags(long clusterID, long itemId, List<Tag> itemTags) {
        List<Tag> list = new ArrayList<>();
        if (itemTags != null) {
            for (Tag tag : itemTags) {
                tag.itemId = itemId;
                list.add(tag);
            }
        }
        LogUtils.LOGI(TAG, String.format("%d tags for item %d of cluster %d", list.size(), itemId, clusterID));
        tags.put(itemId, list);
    }

    /**
     * The item's tags, then the topics the cluster is filed under that no one has used as a tag
     * yet (with a count of 0), so there is always something to tag the item with.
     */
    public synchronized List<Tag> getTags(Clusters cluster, long itemId) {
        List<Tag> result = new ArrayList<>();
        List<Tag> itemTags = tags.get(itemId);
        if (itemTags != null) {
            result.addAll(itemTags);
        }
        List<Clusters.FileUnder> topics = cluster.getFiledUnder();
        if (topics != null) {
            for (Clusters.FileUnder topic : topics) {
                if (topic.get_1() != null && find(result, topic.get_1()) == null) {
                    Tag tag = new Tag();
                    tag.name = topic.get_1();
                    tag.itemId = itemId;
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /**
     * Whether the user gave this tag to the item or to another item of its cluster.
     */
    public boolean isTagVoted(Tag tag, long itemId, List<Long> itemsIds) {
        LongSparseArray<String> voted = metadataAdapter.getVotedTags();
        if (tag.getName().equals(voted.get(itemId))) {
            return true;
        }
        if (itemsIds != null) {
            for (Long id : itemsIds) {
                if (tag.getName().equals(voted.get(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Votes for the tag on the item. Returns false, and changes nothing, when the user is not
     * logged in or has already tagged the item or another item of its cluster.
     */
    public boolean voteTag(final long itemId, List<Long> itemIds, final Tag tag) {
        if (!CommentsManager.isLoggedIn()) {
            LogUtils.LOGI(TAG, "Tag vote needs a login");
            return false;
        }
        LongSparseArray<String> voted = metadataAdapter.getVotedTags();
        if (voted.get(itemId) != null) {
            return false;
        }
        if (itemIds != null) {
            for (Long id : itemIds) {
                if (voted.get(id) != null) {
                    return false;
                }
            }
        }

        metadataAdapter.setTag(tag, itemId);
        changeCount(itemId, tag, 1);

        JsonObject request = CommentsManager.getBaseJsonObject();
        request.addProperty("tag", tag.getName());
        request.addProperty("itemID", itemId);
        Request httpRequest = new Request.Builder()
                .url(URL_VOTE_TAG)
                .post(RequestBody.create(JSON, request.toString()))
                .build();
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGW(TAG, "Tag vote failed: " + e.getMessage());
                undo();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean success = false;
                try {
                    if (response.isSuccessful()) {
                        JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        success = answer.has("success") && answer.get("success").getAsBoolean();
                    }
                } catch (RuntimeException e) {
                    LogUtils.LOGW(TAG, "Bad tag vote answer: " + e.getMessage());
                } finally {
                    response.close();
                }
                if (!success) {
                    undo();
                }
            }

            // The server did not take the vote, so the local vote is taken back.
            private void undo() {
                metadataAdapter.setTag(null, itemId);
                changeCount(itemId, tag, -1);
            }
        });
        return true;
    }

    private synchronized void changeCount(long itemId, Tag tag, int delta) {
        List<Tag> itemTags = tags.get(itemId);
        if (itemTags == null) {
            itemTags = new ArrayList<>();
            tags.put(itemId, itemTags);
        }
        Tag stored = find(itemTags, tag.getName());
        if (stored == null) {
            stored = tag;
            stored.itemId = itemId;
            itemTags.add(stored);
        }
        stored.count = Math.max(0, stored.count + delta);
        if (stored != tag) {
            tag.count = stored.count;
        }
    }

    private static Tag find(List<Tag> list, String name) {
        for (Tag tag : list) {
            if (name.equals(tag.getName())) {
                return tag;
            }
        }
        return null;
    }
}
