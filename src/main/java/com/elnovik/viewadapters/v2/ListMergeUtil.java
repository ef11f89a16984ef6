package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixes ad slots into a list of content items at fixed intervals.
 */
public class ListMergeUtil {

    /**
     * Inserts the ads into items: the first at index firstAdPosition + 1, then from startFrom + 1
     * every frequency items. Each index is in the list as built so far, so with firstAdPosition 3,
     * startFrom 9 and frequency 7 the ads land at 4, 10 and 17. An index past the end of the list is
     * skipped, and so are the ads after it.
     *
     * @return the indices the ads were inserted at, in order
     */
    public static List<Integer> mergeWithFrequency(List<Object> items, ArrayList<NativeAdItem> ads,
                                                   int firstAdPosition, int startFrom, int frequency) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            int position = i == 0 ? firstAdPosition + 1 : startFrom + 1 + (i - 1) * frequency;
            if (position > items.size()) {
                break;
            }
            items.add(position, ads.get(i));
            positions.add(position);
        }
        return positions;
    }
}
