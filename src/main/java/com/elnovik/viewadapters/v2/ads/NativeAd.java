/*
 * Wraps one native ad request. A constructor picks the loader: the Context-only form builds a
 * NativeDFPLoader, and the manager forms build a NativeNFALoader, optionally starting from a given
 * Network. loadAd hands that loader the shared adListener, whose callbacks set the load state and
 * notify the NativeAdListener. Once the ad has loaded, getProvider finds the NativeAdCarrier
 * inside the loader's view and caches its provider, which then drives revenue logging and
 * priority. Static counters tally requests, fills and impressions across all instances. recyclable
 * drops to false on failure, impression or destroy, and isExpired adds a one-hour age limit on
 * top.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ViewUtils;

public class NativeAd implements Comparable<NativeAd> {

  /**
   * Process-wide tallies shared by every instance; this class only increments them.
   */
  public static int totalAdRequests;
  public static int totalAdsFilled;
  public static int totalAdImpressions;
  protected boolean isLoaded = false;
  protected boolean recyclable = true;
  protected boolean isLoading = false;
  protected boolean impressionRecorded;
  /**
   * Set in onAdLoaded and 0 until a fill, which keeps isExpired false for ads that never loaded.
   */
  protected long loadTime;
  private int type;
  private int layoutMode;
  /**
   * Refreshed by updatePriority from the network, or Integer.MAX_VALUE when the loader has no
   * network.
   */
  protected int priority;
  private NativeAdCarrier.RealAdViewProvider provider;
  private NativeAdListener listener;
  private NativeAdLoader nativeLoader;

  public NativeAd(Context context) {
    nativeLoader = new NativeDFPLoader(context);
    layoutMode = -1;
  }

  public NativeAd(Context context, NativeAdsManager manager) {
    nativeLoader = new NativeNFALoader(context, manager);
    layoutMode = -1;
  }

  public NativeAd(Context context, NativeAdsManager manager, Network startingNetwork) {
    nativeLoader = new NativeNFALoader(context, manager, startingNetwork);
    layoutMode = -1;
  }

  public void setAdType(int adType) {
    nativeLoader.setAdType(adType);
    this.type = adType;
  }

  protected AdListener adListener = new AdListener() {
    @Override
    public void onAdFailedToLoad(int errorCode) {
      // A failed ad can't be reused. The listener is still called through onAdLoaded, so listeners
      // must check isLoaded() to tell a fill from a failure.
      recyclable = false;
      notifyListener();
      if (getNetwork() != null) {
        getNetwork().getNetworkName();
      }
    }

    @Override
    public void onAdLoaded() {
      isLoaded = true;
      loadTime = System.currentTimeMillis();
      notifyListener();
      totalAdsFilled++;
      if (getNetwork() != null) {
        getNetwork().getNetworkName();
      }
    }
  };


  public void loadAd() {
    // Nothing in this class clears isLoading, so later calls on the same instance neither reload
    // nor count another request.
    if (!isLoading) {
      isLoading = true;
      nativeLoader.loadAd(adListener);
      totalAdRequests++;
    }
  }

  /**
   * The priority cap applies only to the NFA loader; other loaders load as usual.
   */
  public void loadAd(int priority) {
    if (nativeLoader instanceof NativeNFALoader) {
      ((NativeNFALoader)nativeLoader).setMaxNetworkPriority(priority);
    }
    loadAd();
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public boolean recyclable() {
    return recyclable && !isExpired();
  }

  /**
   * Example: an ad loaded 61 minutes ago gives minsSince 61 > 60, so it is expired and no longer
   * recyclable.
   */
  public boolean isExpired() {
    return loadTime > 0 && DateTimeUtil.minsSince(loadTime) > 60;
  }

  public void recordImpression(int position) {
    // One-shot: a second call for the same ad does nothing, and a recorded ad is never recyclable.
    // Revenue is logged only when a provider has been found.
    if (!impressionRecorded) {
      impressionRecorded = true;
      recyclable = false;
      nativeLoader.recordManualImpression();
      totalAdImpressions++;
      if (getProvider() != null) {
        AnalyticsManager.logRevenue("Ad impression", "0.003");
      }
    }
  }

  public Network getNetwork() {
    if (nativeLoader instanceof NativeNFALoader){
      return ((NativeNFALoader) nativeLoader).getNetwork();
    }
    return null;
  }

  public String getNetworkName() {
    return getNetwork() != null ? getNetwork().getNetworkName() : "Unknown";
  }

  public int getType() {
    return type;
  }

  public String getTypeAsString() {
    return nativeLoader instanceof NativeNFALoader ? ConfigFetcher.adTypeToString(type) : "";
  }

  public int getLayoutMode() {
    return layoutMode;
  }

  public void setLayoutMode(int mode) {
    layoutMode = mode;
  }

  @Nullable
  public Object getRealAd() {
    return getProvider() != null ? getProvider().getRealNativeAd() : null;
  }

  public void setAdView(NativeAdCarrier adView) {
    nativeLoader.setAdView(adView);
  }

  public void setNetwork(Network network) {
    if (nativeLoader instanceof NativeNFALoader){
      ((NativeNFALoader) nativeLoader).setNetwork(network);
    }
  }


  public static interface NativeAdListener {
    void onAdLoaded(NativeAd ad);
  }

  public NativeAdListener getListener() {
    return listener;
  }

  public void setListener(NativeAdListener listener) {
    this.listener = listener;
  }

  protected void notifyListener() {
    if (listener != null) {
      listener.onAdLoaded(this);
    }
  }

  @Override
  public int compareTo(NativeAd another) {
    // Both priorities are recomputed first because the network behind an ad can change after
    // loading.
    updatePriority();
    another.updatePriority();
    return priority - another.priority;
  }

  public NativeAdCarrier.RealAdViewProvider getProvider() {
    // Lazy lookup that stays null before load or when the ad view has no NativeAdCarrier child.
    // Once the provider is found it is cached, and the priority is taken from the network.
    if (provider == null && isLoaded) {
      NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);
      if (carrier != null) {
        provider = carrier.getRealAdProvider();
        if (provider != null) {
          updatePriority();
        }
      }
    }
    return provider;
  }

  private void updatePriority(){
    if (getNetwork() != null) {
      this.priority = getNetwork().getPriority();
    } else {
      this.priority = Integer.MAX_VALUE;
    }
  }

  /**
   * Clearing the listener stops later loader callbacks from reaching it.
   */
  public void destroy() {
    nativeLoader.destroy();
    isLoaded = false;
    recyclable = false;
    listener = null;
  }

  public void recycle(NativeAdsManager manager) {
    manager.recycle(this);
  }

  public boolean hasReachedNetworkCapLimit() {
    return nativeLoader.hasReachedNetworkCapLimit();
  }

  public View getAdView() {
    return nativeLoader.getAdView();
  }

  public boolean isImpressionRecorded() {
    return impressionRecorded;
  }

  @Override
  public String toString() {
    return "NativeAd{" +
            "priority=" + priority +
            ", provider=" + provider +
            ", type=" + ConfigFetcher.adTypeToString(type) +
            '}';
  }
}
