/*
 * Turns a mediation response into the state needed to request ads: the ordered network list, a cap
 * limiter for the ad unit, and one lazily created ad factory per supported network. The
 * constructor runs init. initFactories then creates factories for the Facebook, Sharethrough and
 * Flurry entries in the list. Callers walk the list through getNextNetwork, getNetworksAt and the
 * priority getters. On destroy, loaded ads that were never shown are handed back to their factory
 * and removed from the caller's queue.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.flurry.android.ads.FlurryAdNative;
import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.FlurryAdFactory;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.ads.SharethroughAdFactory;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class NFADelegate {

  @Nullable
  private FacebookAdFactory facebookAdFactory;
  @Nullable
  private SharethroughAdFactory sharethroughAdFactory;
  @Nullable
  private FlurryAdFactory flurryAdFactory;

  /**
   * getNextNetwork keeps choosing the same network until retries exceeds this value.
   */
  public static final int RETRIES_PER_NETWORK = 1; //Number of retries for a given network

  List<Network> networks;
  private CapLimiter adUnitCapLimiter;
  private Context context;
  private final NativeAdsManager adsManager;

  public NFADelegate(@NonNull Context context, NFAResponse response, int adUnit, NativeAdsManager adsManager) {
    this.context = context;
    this.adsManager = adsManager;
    init(response, adUnit);
  }

  @Nullable
  public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
    // Asks SharethroughAdFactory for an instance for the given key on each call, without touching
    // the default factory field.
    return SharethroughAdFactory.getInstance(context, placementKey);
  }

  @Nullable
  public SharethroughAdFactory getDefaultSharethroughAdFactory() {
    return sharethroughAdFactory;
  }

  @Nullable
  public FacebookAdFactory getFacebookAdFactory() {
    return facebookAdFactory;
  }

  @Nullable
  public FlurryAdFactory getFlurryAdFactory() {
    return flurryAdFactory;
  }

  /**
   * Each init method creates its factory only once. If a network has several entries, only the
   * first entry's placement ID or key is used.
   */
  void initFacebookAdFactory(String placementID) {
    if (facebookAdFactory == null)
      facebookAdFactory = FacebookAdFactory.getInstance(context, placementID);
  }

  void initSharethroughFactory(String placementKey) {
    if (sharethroughAdFactory == null)
      sharethroughAdFactory = SharethroughAdFactory.getInstance(context, placementKey);
  }

  void initFlurryFactory(String placementID) {
    if (flurryAdFactory == null)
      flurryAdFactory = FlurryAdFactory.getInstance(context, placementID);
  }

  public void init(NFAResponse nfaResponse, int adUnit) {
    String adunitName = ConfigFetcher.getAdUnit(adUnit);
    networks = nfaResponse.getNetworks();
    // The cap limiter is keyed by the ad unit's name from ConfigFetcher. Calling init again
    // replaces both the network list and the limiter.
    adUnitCapLimiter = new CapLimiter(adunitName, nfaResponse.getCapLimit());
  }

  public void initFactories() {
    for (Network network : networks) {
      // Names are matched case-insensitively, and a network whose name matches none of the three
      // gets no factory.
      if ("Facebook".equalsIgnoreCase(network.getNetworkName())) {
        initFacebookAdFactory(network.getCustomFields().getPlacementID());
      }

      if ("Sharethrough".equalsIgnoreCase(network.getNetworkName())) {
        initSharethroughFactory(network.getCustomFields().getPlacementKey());
      }

      if ("Flurry".equalsIgnoreCase(network.getNetworkName())) {
        initFlurryFactory(network.getCustomFields().getPlacementID());
      }
    }

  }

  public void onDestroy(PriorityQueue<NativeAd> loadedAds) {
    if (loadedAds != null) {
      Iterator<NativeAd> iterator = loadedAds.iterator();
      while (iterator.hasNext()) {
        NativeAd nativeAd = iterator.next();
        // Ads with a recorded impression stay in the queue. The rest are returned to their factory
        // for reuse and removed from the queue.
        if (!nativeAd.isImpressionRecorded()) {
          Object ad = nativeAd.getRealAd();
          restoreAd(ad);
          iterator.remove();
        }
      }
    }
  }

  private void restoreAd(Object ad) {
    // Only Facebook and Flurry ads have a restore path, and only when their factory exists. Any
    // other ad is still removed from the queue by the calling loop.
    if (ad instanceof com.facebook.ads.NativeAd && facebookAdFactory != null) {
      facebookAdFactory.restoreAd((com.facebook.ads.NativeAd) ad);
    } else if (ad instanceof FlurryAdNative && flurryAdFactory != null) {
      flurryAdFactory.restoreAd((FlurryAdNative) ad);
    }
  }

  /**
   * Check if the cap for the ad unit has reached
   * @return true if cap has reached. False otherwise.
   */
  public boolean hasReachedAdUnitCapLimit() {
    // A missing limiter counts as not capped.
    return adUnitCapLimiter != null && adUnitCapLimiter.hasReachedCap();
  }


  public Network getNextNetwork(int retries, Network previousNetwork) {

    // With RETRIES_PER_NETWORK at 1, retries of 0 or 1 stay on the same network and 2 moves on.
    // The next index wraps around: with three networks, leaving index 2 goes to 0. A previous
    // network that is not in the list gives index -1, which also leads to 0.
    if (retries > RETRIES_PER_NETWORK) {
      int previousIndex = networks.indexOf(previousNetwork);
      int nextIndex = (previousIndex + 1) % networks.size(); //Get the next network
      return networks.get(nextIndex);
    }

    return previousNetwork;
  }

  @Nullable
  public Network getNetworksAt(int i) {
    if (i < networks.size())
      return networks.get(i);
    return null;
  }

  public int getBestPriority() {
    // Takes the first entry as the best priority and the last entry as the maximum, so both depend
    // on the list order. An empty list throws.
    return networks.get(0).getPriority();
  }

  public int getMaxNetworkPriority() {
    return networks.get(networks.size() - 1).getPriority();
  }


  @Nullable
  public Network getNetworkWithFilledAds() {
    // Checks the factories in a fixed order: Facebook, Sharethrough, then Flurry. It returns the
    // matching network entry for the first factory that has ads, or null if that name is not in
    // the list.
    if (facebookAdFactory != null && facebookAdFactory.hasAds())
      return getNetworkWithName("Facebook");
    else if (sharethroughAdFactory != null && sharethroughAdFactory.hasAds())
      return getNetworkWithName("Sharethrough");
    else if (flurryAdFactory != null && flurryAdFactory.hasAds())
      return getNetworkWithName("Flurry");
    return null;
  }

  @Nullable
  private Network getNetworkWithName(String networkName) {
    for (Network n : networks) {
      if (networkName.equalsIgnoreCase(n.getNetworkName()))
        return n;
    }
    return null;
  }
}
