/*
 * Collects native ads for a full-content view whose ad slots are dictated by the content itself.
 * onFullContentReceived stores the content items and the header index. getPositions turns every
 * ad-typed item into a list position and remembers the result. missingAdsCount compares that count
 * with the ads already received through consume. fill asks the manager only after
 * setVisible(true), and recycleAds and onDestroy give ads back or destroy them.
 */
package com.elnovik.nfa;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FullContentAdConsumer implements AdConsumerV2 {
  private static final String TAG = FullContentAdConsumer.class.getCanonicalName();
  private boolean isVisible;
  private int headerIndex;
  private AdAdapterV2 adapter;
  private final ArrayList<NativeAd> ads;
  private List<FullContentItem> fullContentItems;
  private NativeAdsManager adsManager;
  private ArrayList<Integer> positions;

  public FullContentAdConsumer(NativeAdsManager adsManager) {
    this.adsManager = adsManager;
    ads = new ArrayList<>();
  }

  @Override
  public void consume(List<NativeAd> newAds) {
    if (newAds == null || newAds.isEmpty())
      return;

    // Each ad in the batch is switched to layout mode 1 and appended to the held ads. The adapter
    // receives the whole batch once, after all of them are stored.
    for (int i = 0; i < newAds.size(); i++) {
      NativeAd nativeAd = newAds.get(i);
      nativeAd.setLayoutMode(1);
      ads.add(nativeAd);
      String networkName = "";
      if (nativeAd.getNetwork() != null)
        networkName = nativeAd.getNetwork().getNetworkName();
      LogUtils.LOG_MONETIZATION(TAG, String.format("%s consumed ad #%d  %s", getTag(), i, networkName));
    }
    if (adapter != null) {
      adapter.onAdConsumed(newAds);
    }
  }

  @Override
  public void recycleAds() {
    // Removing through the iterator lets recyclable ads be dropped during the loop without a
    // ConcurrentModificationException. Ads that are not recyclable stay in the list.
    Iterator<NativeAd> iterator = ads.iterator();
    while (iterator.hasNext()) {
      NativeAd ad = iterator.next();
      if (ad != null && ad.recyclable()) {
        ad.recycle(adsManager);
        iterator.remove();
      }
    }
  }

  @Override
  public int missingAdsCount() {
    // Zero until getPositions has run once. Afterwards it is ad positions minus ads held, so three
    // positions and one ad gives 2.
    return positions == null ? 0 : positions.size() - ads.size();
  }

  @Override
  public List<NativeAdItem> getAds() {
    return null;
  }

  @Override
  public void onDestroy() {
    for (NativeAd ad : ads) {
      if (ad != null)
        ad.destroy();
    }

    ads.clear();
    this.adapter = null;
  }

  @Override
  public boolean improveAd(NativeAd ad) {
    return false;
  }

  public void setVisible(boolean visible) {
    this.isVisible = visible;
  }

  @Override
  public int canImproveAd(int bestPriority) {
    return -1;
  }

  @Override
  public boolean isActive() {
    return isVisible;
  }

  @Override
  public String getTag() {
    return "FullContent";
  }

  @Override
  public int getAdType() {
    return 4;
  }

  @Override
  public List<Integer> getPositions(List<RecyclerViewModel> pendingItems, List<RecyclerViewModel> existingItems) {
    ArrayList<Integer> positions = new ArrayList<>();

    if (fullContentItems != null)
      for (int i = 0; i < fullContentItems.size(); i++)
        if (fullContentItems.get(i).getType() == FullContentItem.TYPE_AD) {
          // Positions are offset past the header. With headerIndex 2 and ad items at content
          // indexes 0 and 3, this yields [3, 6]. Without received content the list is empty.
          positions.add(headerIndex + 1 + i);
        }
    // Stored so that missingAdsCount compares against the latest layout.
    this.positions = positions;
    return positions;
  }

  @Override
  public List<NativeAd> getNativeAds() {
    return ads;
  }

  @Override
  public NativeAdsManager getAdManager() {
    return adsManager;
  }

  /**
   * Visibility here is controlled only through setVisible, so this call changes nothing.
   */
  @Override
  public void setActive(boolean active) {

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

  /**
   * Must run before getPositions for any ad position to be produced.
   */
  public void onFullContentReceived(int headerIndex, List<FullContentItem> fullContentItems) {
    this.fullContentItems = fullContentItems;
    this.headerIndex = headerIndex;
  }
}
