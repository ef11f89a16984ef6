/*
 * Holds at most one native ad for a detail screen and tells the ads manager where that ad belongs
 * in the pending list. The manager learns the gap from missingAdsCount, places the ad using
 * getPositions and hands ads over through consume. consume keeps only the first ad and notifies
 * the adapter set by setAdapter. fill asks the manager for an ad only after setVisible or
 * setActive has turned visibility on, and recycleAds or onDestroy release the held ad.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedAdConsumerV2 implements AdConsumerV2 {
  private static final String TAG = DetailedAdConsumerV2.class.getCanonicalName();
  private NativeAd ad;
  private AdAdapterV2 adapter;
  private boolean isVisible;
  private NativeAdsManager adsManager;
  private final Class[] targetClasses;
  private final ArrayList<NativeAd> ads;

  public DetailedAdConsumerV2(NativeAdsManager adsManager, Class... targetClass) {
    this.adsManager = adsManager;
    this.targetClasses = targetClass;
    ads = new ArrayList<>();
  }

  @Override
  public void consume(List<NativeAd> newAds) {
    // A null or empty batch leaves the held ad untouched. A null first element, however, replaces
    // the held ad with null and skips the adapter.
    if (newAds != null && !newAds.isEmpty()) {
      ad = newAds.get(0);
      if (ad != null) {
        ad.setLayoutMode(0);
        LogUtils.LOG_MONETIZATION(TAG, "Consumed ad");
        if (adapter != null) {
          adapter.onAdConsumed(newAds);
        }
      }
    }
  }

  @Override
  public void recycleAds() {
    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "recycleAds()");
    if (ad != null && ad.recyclable()) {
      ad.recycle(adsManager);
      // Clearing the reference makes missingAdsCount report one missing ad again, so the next fill
      // requests a replacement.
      ad = null;
    }
  }

  @Override
  public int missingAdsCount() {
    // Reports one missing ad while nothing is held or the held ad has not finished loading,
    // otherwise zero.
    return ad == null || !ad.isLoaded()? 1 : 0;
  }

  @Override
  public List<NativeAdItem> getAds() {
    return null;
  }

  public NativeAd getAd() {
    return ad;
  }

  @Override
  public void onDestroy() {
    if (ad != null) {
      ad.destroy();
    }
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
    return false;
  }

  public void setVisible(boolean visible) {
    this.isVisible = visible;
  }

  @Override
  public String getTag() {
    return "DetailedView";
  }

  @Override
  public int getAdType() {
    return 3;
  }

  @Override
  public List<Integer> getPositions(List<RecyclerViewModel> pendingItems, List<RecyclerViewModel> existingItems) {
    if (targetClasses != null && targetClasses.length > 0) {
      for (Class targetClass : targetClasses) {
        // Target classes are tried in the order given, and the first one that occurs anywhere in
        // pendingItems wins. The ad goes right after it, so a match at index 4 yields [5]. With no
        // match the result is an empty list.
        int index = AdapterUtils.indexOfClass(pendingItems, targetClass, 0);

        if (index >= 0) {
          return Arrays.asList(index + 1);
        }
      }
    }

    return new ArrayList<>();
  }

  @Override
  public List<NativeAd> getNativeAds() {
    // The same list instance is cleared and refilled on each call, so a list returned earlier
    // changes with it.
    this.ads.clear();

    if (this.ad != null) {
      this.ads.add(ad);
    }

    return this.ads;
  }

  @Override
  public NativeAdsManager getAdManager() {
    return this.adsManager;
  }

  @Override
  public void setActive(boolean active) {
    // Shares the visibility flag with setVisible, so either method enables fill, while isActive
    // still reports false.
    this.isVisible = active;
  }

  public boolean isLoaded() {
    return this.ad != null && this.ad.isLoaded();
  }

  @Override
  public void setAdapter(AdAdapterV2 adapter) {
    this.adapter = adapter;
  }

  @Override
  public void fill() {
    if (isVisible) {
      adsManager.fillConsumer(this);
    }
  }

}
