/*
 * Places native ad slots into a summary list at fixed spacing and fills them with ads from the
 * manager. fillAds strips old ad items from the content list, works out how many slots the
 * remaining items need, and grows or shrinks the slot list. It then merges the slots into the
 * content through ListMergeUtil and asks the manager for ads when slots are empty and the consumer
 * is visible. consume assigns ads to empty slots, and improveAd and canImproveAd let the manager
 * swap a slot's ad for one from a better network. Spacing depends on the list mode, which is read
 * on each call.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SummaryAdConsumer implements AdConsumer {

  private static final String TAG = SummaryAdConsumer.class.getSimpleName();

  private final Context context;

  /**
   * Ad slots placed in the summary list.
   */
  private final ArrayList<NativeAdItem> ads;

  private final int perspective;
  private AdAdapter adapter;
  private boolean isVisible;

  private final NativeAdsManager adsManager;

  /**
   * The first slot follows 3 content items, and the second sits at position 10. Later slots repeat
   * every 7 items, or every 10 in list mode 1.
   */
  public static final int firstAdPosition = 3;
  public static final int startFrom = 9;
  public static final int frequencyNativeAds = 7;
  public static final int frequencyNativeAdsCollapsed = 10;

  public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
    this.context = context;
    this.perspective = perspective;
    ads = new ArrayList<>(16);
    this.adsManager = adsManager;
  }

  @Override
  public void consume(List<NativeAd> newAds) {
    // Walks the slots in order and gives each empty one the next ad from newAds, ignoring ads
    // beyond the number of empty slots. newAds must be non-null and the adapter must already be
    // set, since it is notified for each assigned slot.
    int assigned = 0;
    for (int i = 0; i < ads.size(); i++) {
      if (assigned < newAds.size() && ads.get(i).getAssignedAd() == null) {
        NativeAd nativeAd = newAds.get(assigned);
        ads.get(i).assignAd(nativeAd);
        String networkName = "";
        if (nativeAd.getNetwork() != null)
          networkName = nativeAd.getNetwork().getNetworkName();
        assigned++;
        LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s", getTag(), i, ads.get(i).getPosition(), networkName));
        adapter.onAdConsumed(ads.get(i));
      }
    }
  }

  @Override
  public int missingAdsCount() {
    // Counts slots without an assigned ad, so four slots with one filled gives 3.
    return ads.size() - countFilledAds();
  }

  private int countFilledAds() {
    int filled = 0;
    for (int i = 0; i < ads.size(); i++) {
      if (ads.get(i).getAssignedAd() != null)
        filled ++;
    }
    return filled;
  }

  @Override
  public List<NativeAdItem> getAds() {
    return ads;
  }

  @Override
  public void recycleAds() {
    for (int i = 0; i < ads.size(); i++) {
      NativeAdItem item = ads.get(i);
      // Slots whose ad is not recyclable keep it.
      if (item.getAssignedAd() != null && item.getAssignedAd().recyclable()) {
        item.recycle();
      }
    }
  }

  @Override
  public void onDestroy() {

    clearAds();
  }

  @Override
  public boolean improveAd(NativeAd improved) {

    if (!ads.isEmpty()) {
      for (NativeAdItem item : ads) {
        if (item.getAssignedAd() != null) {
          NativeAd nativeAd = item.getAssignedAd();
          // A lower priority value is better. This replaces the first loaded, not-yet-seen ad from
          // a worse network, then destroys the old ad. Ads without a network are passed over. At
          // most one slot changes per call.
          if (nativeAd.isLoaded() && !nativeAd.isImpressionRecorded() && nativeAd.getNetwork() != null && nativeAd.getNetwork().getPriority() > improved.getNetwork().getPriority()) {
            String network = nativeAd.getNetwork().getNetworkName();
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Improving ad at position %d from %s to %s", item.getPosition(), network, improved.getNetwork().getNetworkName()));
            item.assignAd(improved);
            nativeAd.destroy();
            return true;
          }

        }
      }

    }

    return false;
  }

  @Override
  public int canImproveAd(int bestPriority) {

    if (!ads.isEmpty()) {
      for (NativeAdItem item : ads) {
        if (item.getAssignedAd() != null) {
          NativeAd nativeAd = item.getAssignedAd();
          // Returns the priority of the first loaded, not-yet-seen ad whose network priority is
          // worse (higher) than bestPriority. It returns -1 when nothing can be improved, and
          // improveAd performs the actual swap.
          if (nativeAd.isLoaded() && !nativeAd.isImpressionRecorded() && nativeAd.getNetwork() != null ) {
            if (nativeAd.getNetwork() != null && nativeAd.getNetwork().getPriority() > bestPriority) {
              String network = nativeAd.getNetwork().getNetworkName();
              LogUtils.LOG_MONETIZATION(TAG, "Found ad to improve! - %s (from %d to %d) ", network, nativeAd.getNetwork().getPriority(), bestPriority);
              return nativeAd.getNetwork().getPriority();
            }
          }

        }
      }

    }

    return -1;
  }

  private int getTotalAds(int nonAdItems) {
    int calc = 0;
    // Slot count from content count n and frequency f: n up to 3 gives 0, and 4 to 8 gives 1. From
    // 9 on the count is (n - 9) / (f - 1) + 2. With n = 21 and f = 7 that is 12 / 6 + 2 = 4, and
    // with f = 10 it is 12 / 9 + 2 = 3.
    if (nonAdItems > 0) {
      if (nonAdItems > firstAdPosition) {

        if (nonAdItems < startFrom) {
          calc = 1;
        } else {
          calc = (nonAdItems - startFrom) / (getFrequency() - 1) + 2;
        }
      }
    }
    return calc;
  }

  @Override
  public boolean isActive() {
    return isVisible;
  }

  public void setVisible(boolean visible) {
    isVisible = visible;
    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
  }

  public void clearAds() {
    recycleAds();
    ads.clear();
  }

  public void fillAds(List<Object> originalItems) {

    int nonAdItems = 0;
    // Removing earlier ad items first makes nonAdItems count only content, so repeated calls on
    // the same list do not stack slots.
    for (Iterator<Object> iter = originalItems.iterator(); iter.hasNext(); ) {
      Object item = iter.next();
      if (item instanceof NativeAdItem) {
        iter.remove();
      } else {
        nonAdItems++;
      }
    }

    int totalAds = getTotalAds(nonAdItems);
    adjustAdsSize(totalAds);
    List<Integer> mergeWithFrequency = ListMergeUtil.mergeWithFrequency(originalItems, ads, firstAdPosition, startFrom, getFrequency());
    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(mergeWithFrequency.toArray()));
    // Only a visible consumer with empty slots sends a fill request.
    if (missingAdsCount() > 0 && isActive()) {
      adsManager.fillConsumer(this);
    }
  }

  private void adjustAdsSize(int totalAds) {
    if (ads.size() < totalAds) {
      for (int i = ads.size(); i < totalAds; i++) {
        int realPosition;
        // Slot 0 sits at position 4, then slot i at 10 + (i - 1) * f, so with f = 7 the slots land
        // at 4, 10, 17 and 24. Existing slots keep their ads when the list grows.
        if (i == 0) {
          realPosition = firstAdPosition + 1;
        } else {
          realPosition = startFrom +1 + (i - 1) * getFrequency();
        }
        ads.add(new NativeAdItem(adsManager, realPosition, 0));

      }
    } else if (ads.size() > totalAds) {
      // Shrinking removes slots from the end, recycling each one, until the count matches.
      ListIterator<NativeAdItem> listIterator = ads.listIterator(ads.size());
      while (listIterator.hasPrevious() && ads.size() > totalAds) {
        NativeAdItem previous = listIterator.previous();
        previous.recycle();
        listIterator.remove();
      }
    }
  }

  @Override
  public String getTag() {
    return String.format("Summary - %d", perspective);
  }

  private int getFrequency() {
    // Read on each call, so a change of list mode alters slot count and spacing at the next
    // fillAds.
    int listMode = UIUtils.getListMode(context);
    return listMode == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
  }

  public void onPause() {
    // Pausing gives recyclable ads back but keeps the slots, unlike clearAds, which also empties
    // the list.
    recycleAds();
  }

  public void setAdapter(AdAdapter adapter) {
    this.adapter = adapter;
  }
}
