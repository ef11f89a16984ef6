package com.elnovik.nfa;

import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ads in a feed list (ad type 1). The first slot sits at index FIRST_AD_POSITION and the next ones
 * follow every getFrequency() rows, as long as at least one content row comes after the slot. The
 * slots live in the adapter's model list; this consumer keeps the ads it was given.
 */
public class DefaultFeedConsumer implements AdConsumerV2 {

    private static final String TAG = DefaultFeedConsumer.class.getSimpleName();

    /**
     * Index of the first ad slot, the same as the summary feed's first slot.
     */
    public static final int FIRST_AD_POSITION = SummaryAdConsumer.firstAdPosition + 1;

    protected final NativeAdsManager adsManager;
    protected final ArrayList<NativeAd> ads = new ArrayList<>();
    protected List<Integer> positions;
    protected AdAdapterV2 adapter;
    private boolean isVisible;

    public DefaultFeedConsumer(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public void consume(List<NativeAd> newAds) {
        if (newAds == null || newAds.isEmpty()) {
            return;
        }
        for (NativeAd nativeAd : newAds) {
            if (nativeAd != null) {
                ads.add(nativeAd);
                LogUtils.LOG_MONETIZATION(TAG, "%s consumed ad %s", getTag(), nativeAd.getNetworkName());
            }
        }
        if (adapter != null) {
            adapter.onAdConsumed(newAds);
        }
    }

    @Override
    public int missingAdsCount() {
        // 0 until getPositions has run, then the slots that have no ad yet.
        return positions == null ? 0 : Math.max(0, positions.size() - ads.size());
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    /**
     * Ads not shown yet go back to the manager and their slots are emptied, so they can be filled
     * again when ads come back.
     */
    @Override
    public void recycleAds() {
        Iterator<NativeAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            NativeAd ad = iterator.next();
            if (ad != null && ad.recyclable()) {
                releaseSlot(ad);
                ad.recycle(adsManager);
                iterator.remove();
            }
        }
    }

    private void releaseSlot(NativeAd ad) {
        if (adapter == null) {
            return;
        }
        for (RecyclerViewModel model : adapter.getAdModels(getAdType())) {
            NativeAdItem item = (NativeAdItem) model.getModel();
            if (item.getAssignedAd() == ad) {
                item.assignAd(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
        ads.clear();
        adapter = null;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int bestPriority) {
        return -1;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
    }

    @Override
    public void setActive(boolean active) {
        setVisible(active);
    }

    @Override
    public String getTag() {
        return "DefaultFeed";
    }

    @Override
    public int getAdType() {
        return 1;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> pendingItems, List<RecyclerViewModel> existingItems) {
        positions = computePositions(pendingItems);
        return positions;
    }

    /**
     * With frequency 7 and 12 content rows the slots are 4 and 11; with 11 rows only 4, since a
     * slot at 11 would end the list.
     */
    protected List<Integer> computePositions(List<RecyclerViewModel> pendingItems) {
        List<Integer> result = new ArrayList<>();
        int frequency = getFrequency();
        for (int k = 0; ; k++) {
            int position = FIRST_AD_POSITION + k * frequency;
            // When slot k goes in, the list holds the content rows and the k slots before it.
            if (position >= pendingItems.size() + k) {
                break;
            }
            result.add(position);
        }
        return result;
    }

    /**
     * @return the distance between two ad slots, in rows
     */
    protected int getFrequency() {
        return SummaryAdConsumer.frequencyNativeAds;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        // A copy: the adapter's delegate removes the ads it finds in slots from what it gets.
        return new ArrayList<>(ads);
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void fill() {
        if (isActive()) {
            adsManager.fillConsumer(this);
        }
    }
}
