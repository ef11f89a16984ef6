package com.elnovik.model;

/**
 * The comments of a news cluster, filled by Gson from get_cluster_comments:
 * {"clusterID": 9, "comments": [...], "items": [{"itemID": 77, "tags": [...]}]}. The items are
 * read from the raw JSON by the caller.
 */
public class ClusterComments extends SoapboxComments {
    public long clusterID;

    public ClusterComments() {
        super(null);
    }

    public long getClusterID() {
        return clusterID;
    }
}
