package com.elnovik.model;

/**
 * The latest comment state of a news cluster.
 */
public class LatestComment {
    // The number of comments in the cluster.
    public int maxCommentsInCluster;

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }
}
