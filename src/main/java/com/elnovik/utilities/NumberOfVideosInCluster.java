package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

public class NumberOfVideosInCluster {

    /**
     * Counts the videos, the items with a positive duration; a null list has none.
     */
    public static int getNumbersOfVideos(List<RelatedItems> items) {
        int count = 0;
        if (items != null) {
            for (RelatedItems item : items) {
                if (item.durationSeconds > 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
