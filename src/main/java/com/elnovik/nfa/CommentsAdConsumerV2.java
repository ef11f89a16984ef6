package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads between comments (ad type 2): one after the FIRST_AD_AFTER_COMMENTS-th comment, then one
 * after every COMMENTS_BETWEEN_ADS more comments.
 */
public class CommentsAdConsumerV2 extends DefaultFeedConsumer {

    public static final int FIRST_AD_AFTER_COMMENTS = 3;
    public static final int COMMENTS_BETWEEN_ADS = 10;
    /**
     * An empty slot this many rows below a comment that comes into view asks for ads.
     */
    private static final int LOOKAHEAD_ROWS = 5;

    public CommentsAdConsumerV2(NativeAdsManager adsManager) {
        super(adsManager);
    }

    /**
     * With 25 comments right after 4 other rows, the slots are 7 (after comment 3) and 18 (after
     * comment 13, counting the slot before it); comment 23 would put one at 29.
     */
    @Override
    protected List<Integer> computePositions(List<RecyclerViewModel> pendingItems) {
        List<Integer> result = new ArrayList<>();
        int comments = 0;
        for (int i = 0; i < pendingItems.size(); i++) {
            if (pendingItems.get(i) instanceof CommentModel) {
                comments++;
                if (comments >= FIRST_AD_AFTER_COMMENTS
                        && (comments - FIRST_AD_AFTER_COMMENTS) % COMMENTS_BETWEEN_ADS == 0) {
                    // Right after this comment, in the list that already holds the earlier slots.
                    result.add(i + 1 + result.size());
                }
            }
        }
        return result;
    }

    /**
     * Called when a comment row at this adapter position comes into view. If the next slot without
     * an ad is close below it, ads are asked for now rather than at the next periodic fill.
     */
    public void onCommentBind(int position) {
        if (!isActive() || positions == null || missingAdsCount() == 0) {
            return;
        }
        // Slots are filled in list order, so the first empty one follows the filled ones.
        int nextEmptySlot = positions.get(ads.size());
        if (nextEmptySlot > position && nextEmptySlot <= position + LOOKAHEAD_ROWS) {
            fill();
        }
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    @Override
    public int getAdType() {
        return 2;
    }
}
