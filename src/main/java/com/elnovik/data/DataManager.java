/*
 * Keeps process-wide, in-memory copies of API results so screens can reuse them instead of
 * reloading. It holds cluster lists keyed by tab, topic and perspective, soapbox view models split
 * by entry type and then keyed by mailbox and item id, per-mailbox feed lists that expire, extra
 * item ids per cluster, and the latest notification response. The one instance comes from
 * getInstance, and every other public method is synchronized on it, so calls from different
 * threads each see a whole update. Store methods overwrite what was held under the same key, while
 * addItemId only adds.
 */
package com.elnovik.data;

import android.content.ContentResolver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Clusters;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Class to maintain open api requests data. Data is maintained through task lifecycle to avoid data reloading.
 */
public class DataManager {

    /**
     * Shared immutable empty list that getClusters returns for unknown keys, so callers never get
     * null but must not add to it.
     */
    private List<Clusters> emptyList = Collections.emptyList();
    /**
     * Keyed by the tab_topic_perspective string from getKey; each list is created once per key and
     * then refilled in place by storeClusters.
     */
    private HashMap<String, List<Clusters>> clustersData = new HashMap<>();

    private HashMap<String, CachedDataWrapper<List<SoapboxViewModel>>> soapboxFeedEntries = new HashMap<>();

    private HashMap<String, LongSparseArray<QuestionViewModel>> soapboxQuestionViewModels = new HashMap<>();
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPoll>>> soapboxPollViewModels = new HashMap<>();
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPost>>> soapboxPostViewModels = new HashMap<>();
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxAnswer>>> soapboxAnswersModels = new HashMap<>();

    /**
     * Maps a cluster id to extra item ids from addItemId, which getAllItemIds merges with the
     * generated ids; 100 is only the initial capacity.
     */
    private LongSparseArray<HashSet<Long>> itemsIdsMap = new LongSparseArray<>(100);

    @Nullable
    private GetNotificationDataTask.NotificationsResponse notificationData;

    private static final String TAG = DataManager.class.getSimpleName();
    public static DataManager mInstance;

    public static DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    private DataManager() {
    }

    public synchronized void storeClusters(List<Clusters> clusters, String appName, String topic, int perspective) {
        final String key = getKey(appName, topic, perspective);
        Log.i(TAG, "Adding " + clusters.size() + " to " + key);

        final List<Clusters> data = clustersData.get(key);
        // An existing list is refilled in place rather than replaced, so a list handed out earlier
        // by getClusters also shows the new clusters.
        if (data != null) {
            data.clear();
            data.addAll(clusters);
        } else {
            // A new list copies the input, so later changes to the caller's list do not reach the
            // store.
            ArrayList<Clusters> newClusters = new ArrayList<>();
            newClusters.addAll(clusters);
            clustersData.put(key, newClusters);
        }
    }

    /**
     * Builds tab, topic and perspective joined by underscores; for example ("home", "sports", 2)
     * gives "home_sports_2" and ("home", null, 2) gives "home__2".
     */
    private String getKey(String tabName, String topicName, int perspective) {
        String tab, topic, perspectiveString;

        tab = tabName;

        // A null and an empty topic both become an empty segment, so they share one key.
        if (TextUtils.isEmpty(topicName)) {
            topic = "";
        } else {
            topic = topicName;
        }

        perspectiveString = String.valueOf(perspective);

        return ((tab.concat("_")).concat(topic)).concat("_").concat(perspectiveString);
    }

    @NonNull
    public synchronized List<Clusters> getClusters(String tabName, String topicName, int perspective) {
        final String key = getKey(tabName, topicName, perspective);
        List<Clusters> clustersList = clustersData.get(key);
        if (clustersList == null) {
            clustersList = emptyList;
        }
        return clustersList;
    }

    public synchronized void clearClusters() {
        if (clustersData != null) {
            clustersData.clear();
        }
    }

    /**
     * Routes the model to the map for its entry type, then by mailbox, then by item id; a later
     * model with the same id replaces the earlier one. A null model and any type other than the
     * four handled are ignored.
     */
    public synchronized void storeSoapboxViewModel(SoapboxViewModel viewModel) {
        if (viewModel != null) {
            // A null mailbox is stored under the empty string, so getSoapboxViewModel must be
            // called with "" to find such a model.
            String mailbox = viewModel.entry.mailbox != null ? viewModel.entry.mailbox : "";
            int type = viewModel.entry.getType();
            // types: 0 poll, 1 post, 2 question, 4 answer
            switch (type) {
                case SoapboxEntry.TYPE_POLL:
                    LongSparseArray<SoapboxViewModel<SoapboxPoll>> pollModels = soapboxPollViewModels.get(mailbox);
                    if (pollModels == null) {
                        pollModels = new LongSparseArray<>();
                        soapboxPollViewModels.put(mailbox, pollModels);
                    }
                    pollModels.put(viewModel.getItemId(), viewModel);
                    break;
                case SoapboxEntry.TYPE_POST:
                    LongSparseArray<SoapboxViewModel<SoapboxPost>> postModels = soapboxPostViewModels.get(mailbox);
                    if (postModels == null) {
                        postModels = new LongSparseArray<>();
                        soapboxPostViewModels.put(mailbox, postModels);
                    }
                    postModels.put(viewModel.getItemId(), viewModel);
                    break;
                case SoapboxEntry.TYPE_QUESTION:
                    LongSparseArray<QuestionViewModel> questionModels = soapboxQuestionViewModels.get(mailbox);
                    if (questionModels == null) {
                        questionModels = new LongSparseArray<>();
                        soapboxQuestionViewModels.put(mailbox, questionModels);
                    }
                    // Questions are kept as QuestionViewModel, so a question model of any other
                    // class fails here with ClassCastException.
                    questionModels.put(viewModel.getItemId(), (QuestionViewModel) viewModel);
                    break;
                case SoapboxEntry.TYPE_ANSWER:
                    LongSparseArray<SoapboxViewModel<SoapboxAnswer>> answerModels = soapboxAnswersModels.get(mailbox);
                    if (answerModels == null) {
                        answerModels = new LongSparseArray<>();
                        soapboxAnswersModels.put(mailbox, answerModels);
                    }
                    answerModels.put(viewModel.getItemId(), viewModel);
                    break;
                default:
                    break;
            }
        }
    }

    public synchronized void storeSoapboxEntry(ContentResolver contentResolver, SoapboxEntry entry) {
        if (entry != null) {
            storeSoapboxViewModel(SoapboxViewModel.create(entry));
        }
    }

    /**
     * Builds the cluster's ids with CommonUtilities.generateItemsIds and, when addItemId has
     * stored extras for that cluster, returns the union instead. A null cluster or a cluster id of
     * 0 gives an empty immutable list.
     */
    @NonNull
    public synchronized List<Long> getAllItemIds(Clusters cluster) {
        final List<Long> itemsIds;
        if (cluster == null || cluster.clusterID == 0) {
            LogUtils.LOGW(TAG, "Can't get list of item ids");
            itemsIds = Collections.emptyList();
        } else {
            itemsIds = CommonUtilities.generateItemsIds(cluster);
            final HashSet<Long> extraItemsIds = itemsIdsMap.get(cluster.clusterID);
            if (extraItemsIds != null && extraItemsIds.size() > 0) {
                // The generated ids are added into the stored set itself, so they stay in
                // itemsIdsMap for later calls, and the result follows HashSet order, not the
                // generated order. Example: generated [1, 2] with extras {3} returns 1, 2 and 3 in
                // set order.
                extraItemsIds.addAll(itemsIds);
                return new ArrayList<>(extraItemsIds);
            }
        }
        return itemsIds;
    }

    /**
     * The set for a cluster is created on first use; adding an id that is already there changes
     * nothing.
     */
    public synchronized void addItemId(long clusterId, long itemId) {
        HashSet<Long> itemsId = itemsIdsMap.get(clusterId);
        if (itemsId == null) {
            itemsId = new HashSet<>();
            itemsId.add(itemId);
            itemsIdsMap.put(clusterId, itemsId);
        } else {
            itemsId.add(itemId);
        }
    }

    @Nullable
    public synchronized GetNotificationDataTask.NotificationsResponse getNotificationData() {
        return notificationData;
    }

    public synchronized void storeNotificationData(@Nullable GetNotificationDataTask.NotificationsResponse notificationData) {
        this.notificationData = notificationData;
    }

    /**
     * Stores each model in the per-type maps first, then sets the mailbox's feed list; a null list
     * changes nothing at all.
     */
    public synchronized void storeSoapboxEntries(String mailbox, List<SoapboxViewModel> entries) {
        if (entries != null) {
            for (SoapboxViewModel entry : entries) {
                storeSoapboxViewModel(entry);
            }

            final CachedDataWrapper<List<SoapboxViewModel>> dataWrapper = soapboxFeedEntries.get(mailbox);

            // Both an existing and a new wrapper get a copy, taken before the old list is cleared,
            // since the passed list may be the wrapper's own.
            if (dataWrapper != null) {
                final List<SoapboxViewModel> entriesCopy = new ArrayList<>(entries);
                dataWrapper.getData().clear();
                dataWrapper.setData(entriesCopy);
            } else {
                ArrayList<SoapboxViewModel> entriesCopy = new ArrayList<>();
                entriesCopy.addAll(entries);
                soapboxFeedEntries.put(mailbox, new CachedDataWrapper<>(entriesCopy));
            }
        }
    }

    @Nullable
    public synchronized CachedDataWrapper<List<SoapboxViewModel>> getSoapboxFeedEntries(String mailbox) {
        // An expired wrapper is removed here on read, so later calls also return null until
        // storeSoapboxEntries fills the mailbox again.
        final CachedDataWrapper<List<SoapboxViewModel>> data = soapboxFeedEntries.get(mailbox);
        if (data != null) {
            if (data.isExpired()) {
                soapboxFeedEntries.remove(mailbox);
                return null;
            }
        }
        return data;
    }

    /**
     * Uses the same type, mailbox and item id routing as storeSoapboxViewModel; an unknown type,
     * mailbox or id gives null.
     */
    public synchronized SoapboxViewModel getSoapboxViewModel(int type, String mailbox, long itemId) {
        SoapboxViewModel viewModel = null;
        if (type == SoapboxEntry.TYPE_POLL) {
            final LongSparseArray<SoapboxViewModel<SoapboxPoll>> models = soapboxPollViewModels.get(mailbox);
            if (models != null) {
                viewModel = models.get(itemId);
            }
        } else if (type == SoapboxEntry.TYPE_POST) {
            final LongSparseArray<SoapboxViewModel<SoapboxPost>> models = soapboxPostViewModels.get(mailbox);
            if (models != null) {
                viewModel = models.get(itemId);
            }
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            final LongSparseArray<QuestionViewModel> models = soapboxQuestionViewModels.get(mailbox);
            if (models != null) {
                viewModel = models.get(itemId);
            }
        } else if (type == SoapboxEntry.TYPE_ANSWER) {
            final LongSparseArray<SoapboxViewModel<SoapboxAnswer>> models = soapboxAnswersModels.get(mailbox);
            if (models != null) {
                viewModel = models.get(itemId);
            }
        }
        return viewModel;
    }

    /**
     * Empties every map, including the cluster lists that clearClusters alone would clear;
     * notificationData keeps its value.
     */
    public synchronized void clear() {
        soapboxAnswersModels.clear();
        soapboxPostViewModels.clear();
        soapboxPollViewModels.clear();
        soapboxQuestionViewModels.clear();
        soapboxFeedEntries.clear();
        clustersData.clear();
        itemsIdsMap.clear();
    }
}
