package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One article of a news cluster, filled by Gson from the cluster's "relatedItems" and stored with
 * a link to its cluster (column clusters_id). Its image names are stored as Images rows.
 */
@DatabaseTable(tableName = "RelatedItems")
public class RelatedItems {

    @DatabaseField(generatedId = true)
    private int id;

    // The server id of the article.
    @DatabaseField
    public long itemID;

    @DatabaseField
    public String title;

    @DatabaseField
    public String uri;

    // Name of the source that published the article.
    @DatabaseField
    public String associatedSource;

    // Epoch milliseconds.
    @DatabaseField
    public long time;

    @DatabaseField
    public String thumbnailUrl;

    // Above 0 for videos.
    @DatabaseField
    public int durationSeconds;

    @DatabaseField
    public boolean proprietaryContent;

    @DatabaseField
    public boolean isReadLater;

    // Whether the user already read this article.
    @DatabaseField
    public boolean sourceRead;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Clusters clusters;

    // Image names shaped like "id_width_height.ext", smallest first. Not a column: stored ones
    // come back through the Images rows.
    public List<String> moreImageNames;

    @ForeignCollectionField(eager = true)
    private transient Collection<Images> images;

    public RelatedItems() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setClusters(Clusters clusters) {
        this.clusters = clusters;
    }

    public void setSourceRead(boolean sourceRead) {
        this.sourceRead = sourceRead;
    }

    /**
     * The image names from the server, or for a stored item the names of its Images rows.
     */
    public List<String> getMoreImageNames() {
        if (moreImageNames == null && images != null && !images.isEmpty()) {
            List<String> names = new ArrayList<>(images.size());
            for (Images image : images) {
                names.add(image.getImage());
            }
            moreImageNames = names;
        }
        return moreImageNames;
    }

    /**
     * The cover photo: the largest image this device can show, with its size when the name
     * carries one.
     */
    public Photo getPhoto() {
        LargestImageFromCluster.ImageDetails details = new LargestImageFromCluster().getLargestImageFromItem(this);
        return new Photo(details.getImageUrl(), details.getWidth(), details.getHeight());
    }

    /**
     * The server item id, so that a list of items can stand for their ids in a query.
     */
    @Override
    public String toString() {
        return String.valueOf(itemID);
    }
}
