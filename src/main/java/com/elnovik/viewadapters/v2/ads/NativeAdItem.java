/*
 * Ties one list position and ad type to an optionally assigned NativeAd. Binding renders through
 * the ad's provider, isLoaded gates display, impression reporting goes to analytics and the ad,
 * and recycling returns the item to the manager.
 */
package com.elnovik.viewadapters.v2.ads;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem> {
  private int position;
  private int adType;
  private NativeAd ad;
  private final NativeAdsManager manager;

  public NativeAdItem(NativeAdsManager manager, int adType) {
    this.manager = manager;
    this.adType = adType;
  }

  public NativeAdItem(NativeAdsManager manager, int position, int adType) {
    this.position = position;
    this.adType = adType;
    this.manager = manager;
  }

  public void bindView(RecyclerView.ViewHolder viewHolder, int itemPosition) {
    if (ad != null) {
      NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();

      // A missing provider or a view type of -1 skips binding. The ad's layout mode is pushed into
      // the provider first so that its getListMode and isCollapsed honour it.
      if (provider != null && viewHolder.getItemViewType() != -1) {
        provider.setLayoutMode(ad.getLayoutMode());
        String providerName = provider.getProviderName();
        if (viewHolder instanceof NativeAdViewHolder){
          provider.onBindViewHolder(itemPosition, (NativeAdViewHolder) viewHolder);
        }else if (!TextUtils.isEmpty(providerName) && "kiip".equalsIgnoreCase(providerName)) {
          NativeKiipAdsAdapter.KiipRealAdProvider kiipProvider = (NativeKiipAdsAdapter.KiipRealAdProvider)provider;
          kiipProvider.onBindViewHolderKiip(itemPosition, viewHolder);
        }
      }
    }
  }

  @Override
  public int compareTo(NativeAdItem another) {
    return position - another.position;
  }

  public void assignAd(NativeAd ad) {
    this.ad = ad;
  }

  public NativeAd getAssignedAd() {
    return ad;
  }

  public void recycle() {
    // The manager is called while the ad is still assigned, and the reference is cleared only
    // afterwards.
    manager.recycle(this);
    ad = null;
  }

  public boolean isLoaded() {
    boolean loaded = false;
    if (ad != null) {
      NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
      if (provider != null) {
        loaded = ad.isLoaded() && provider.readyToShowAd(position);
      }
    }
    return loaded;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public boolean hasRecordedImpression() {
    return ad != null && ad.impressionRecorded;
  }

  public void reportImpressionOpportunityEvent() {
    String adTypeString = null;
    if (ad != null){
      adTypeString = ad.getTypeAsString();
    }else {
      adTypeString = ConfigFetcher.adTypeToString(adType);
    }
    // Nothing is sent when the type string is empty, as for an ad whose loader isn't NFA, or when
    // the manager can't show ads. The ad's own impression is recorded at most once.
    if (!TextUtils.isEmpty(adTypeString) && manager.canShowAds()) {
      AnalyticsManager.sendAdImpressionOpportunityEvent(this, adTypeString);
      if (ad != null){
        ad.recordImpression(position);
      }
    }
  }

  public int getAdType() {
    return adType;
  }

  public long getId(){
    // Example: adType 1, position 2 and no ad give ((1+31)*31+2)*31 = 994*31 = 30814. An assigned
    // ad adds its network name's hash, which uses "Unknown" when the ad has no network.
    return (((adType + 31) * 31) + position)*31 + (ad == null ? 0 : ad.getNetworkName().hashCode());
  }
}
