package com.elnovik.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A news cluster: articles about one story, filled by Gson from the cluster feeds and stored per
 * selected topic. Its related items are stored in RelatedItems and come back as a collection.
 */
@DatabaseTable(tableName = "Clusters")
public class Clusters {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long clusterID;

    // The topic of the cluster itself.
    @DatabaseField
    public String topicName;

    // The topic tab the cluster was fetched for.
    @DatabaseField
    public String selectedTopicName;

    @DatabaseField
    public boolean isClusterRead;

    @DatabaseField
    public boolean isReadLater;

    // The topics the cluster is filed under, most relevant first.
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<FileUnder> filedUnder;

    @ForeignCollectionField(eager = true)
    private Collection<RelatedItems> relatedItems;

    // The items that setRelatedItems(null) dropped: a fetched cluster still counts, shows and opens them.
    private transient List<RelatedItems> droppedItems;

    public Clusters() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getClusterID() {
        return clusterID;
    }

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    public String getPrimaryTopic() {
        return topicName;
    }

    /**
     * The first topic the cluster is filed under, else its own topic.
     */
    public String getFirstTopic() {
        if (filedUnder != null && !filedUnder.isEmpty()) {
            return filedUnder.get(0).get_1();
        }
        return topicName;
    }

    /**
     * Null when the items are not known; after setRelatedItems(null), the items it dropped.
     */
    public List<RelatedItems> getRelatedItems() {
        if (relatedItems == null) {
            return droppedItems;
        }
        if (relatedItems instanceof List) {
            return (List<RelatedItems>) relatedItems;
        }
        // A stored cluster holds its items in ORMLite's collection; the list is a copy.
        relatedItems = new ArrayList<>(relatedItems);
        return (List<RelatedItems>) relatedItems;
    }

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        if (relatedItems == null && this.relatedItems != null) {
            droppedItems = getRelatedItems();
        }
        this.relatedItems = relatedItems;
    }

    public RelatedItems getRelatedItem(long itemId) {
        List<RelatedItems> items = getRelatedItems();
        if (items != null) {
            for (RelatedItems item : items) {
                if (item.itemID == itemId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The number of articles (one per source) in the cluster.
     */
    public int getMaxItemsCount() {
        List<RelatedItems> items = getRelatedItems();
        return items != null ? items.size() : 0;
    }

    /**
     * Removes the articles whose source is in the given names.
     */
    public void filterBlockedSources(Set<String> blockedSources) {
        List<RelatedItems> items = getRelatedItems();
        if (items != null && blockedSources != null && !blockedSources.isEmpty()) {
            Iterator<RelatedItems> iter = items.iterator();
            while (iter.hasNext()) {
                if (blockedSources.contains(iter.next().associatedSource)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Moves the article with this id to the front, so it is the one shown for the cluster.
     */
    public void setItemToShow(long itemId) {
        RelatedItems item = getRelatedItem(itemId);
        if (item != null) {
            List<RelatedItems> items = getRelatedItems();
            items.remove(item);
            items.add(0, item);
        }
    }

    /**
     * A topic the cluster is filed under, sent as a pair: {"_1": topic name}.
     */
    public static class FileUnder implements Serializable {
        private static final long serialVersionUID = 1L;

        private String _1;

        public String get_1() {
            return _1;
        }
    }
}
