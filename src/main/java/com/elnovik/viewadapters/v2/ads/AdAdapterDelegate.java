/*
 * Keeps native ad slots in an adapter's model list in step with the ads on hand. fillAds lays out
 * the list: it pulls out the slot models of the consumer's ad type and asks the consumer where
 * slots belong. It reinserts the old slots first, then creates new ones pre-filled from already
 * loaded ads, and hands the list to the adapter. onAdConsumed later places freshly delivered ads
 * into slots that still hold none and refreshes only those rows. Ad rows are RecyclerViewModel
 * wrappers whose inner model is a NativeAdItem.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdAdapterDelegate {
    /**
     * Target of the notifyItemChanged and setModels calls; the delegate holds no other state.
     */
    private AdsAdapter adapter;

    public AdAdapterDelegate(AdsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the list indexes that received an ad. Slots are gathered for the first ad's type,
     * and a slot must also match each ad's own type, so ads of any other type in the batch are not
     * placed. A slot whose getAssignedAd is non-null is passed over, and the flag stops one ad
     * from taking more than one slot. Example: two ads with free slots at indexes 3 and 8 give [3,
     * 8].
     */
    public List<Integer> onAdConsumed(List<NativeAd> ads, List<RecyclerViewModel> models) {
        List<Integer> positions = new ArrayList<>();
        if (ads != null && !ads.isEmpty()) {
            int type = ads.get(0).getType();
            List<RecyclerViewModel> adModels = getAdModels(type, models);
            for (NativeAd ad : ads) {
                boolean assigned = false;
                for (RecyclerViewModel model : adModels) {
                    // empty ad, take it
                    if (!assigned && model.getModel() instanceof NativeAdItem) {
                        NativeAdItem nativeAdItem = (NativeAdItem) model.getModel();
                        if (nativeAdItem.getAssignedAd() == null && nativeAdItem.getAdType() == ad.getType()) {
                            nativeAdItem.assignAd(ad);
                            int idx = models.indexOf(model);
                            if (idx != -1) {
                                positions.add(idx);
                                adapter.notifyItemChanged(idx);
                                assigned = true;
                            }
                        }
                    }
                }
            }
            LogUtils.LOG_MONETIZATION("AdsAdapter", String.format("Consumed at positions %s",Arrays.toString(positions.toArray())));
        }
        else {
            LogUtils.LOG_MONETIZATION("AdsAdapter", "onAdConsumed with empty ads");
        }

        return positions;
    }

    /**
     * Keeps list order, so slots come back in the order they appear in models.
     */
    public ArrayList<RecyclerViewModel> getAdModels(int adType, List<RecyclerViewModel> models) {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (model.getModel() instanceof NativeAdItem) {
                NativeAdItem adItem = (NativeAdItem) model.getModel();
                if (adItem.getAdType() == adType) {
                    adModels.add(model);
                }
            }
        }

        return adModels;
    }

    /**
     * A slot counts as empty when its NativeAdItem reports not loaded, whatever its type.
     */
    public ArrayList<RecyclerViewModel> getEmptyAdModels(List<RecyclerViewModel> models) {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (model.getModel() instanceof NativeAdItem) {
                NativeAdItem adItem = (NativeAdItem) model.getModel();
                if (adItem != null && !adItem.isLoaded()) {
                    adModels.add(model);
                }
            }
        }

        return adModels;
    }

    public void fillAds(Context context, AdConsumerV2 consumer, List<RecyclerViewModel> models) {
        int nextNativeAdIndex = 0;

        // Works on a copy, so the adapter's current list is untouched until setModels takes the
        // result.
        List<RecyclerViewModel> newModels = new ArrayList<>(models);
        List<RecyclerViewModel> adModels = getAdModels(consumer.getAdType(), newModels);
        List<NativeAd> existingNativeAds = consumer.getNativeAds();

        for (RecyclerViewModel adModel : adModels) {
            // Every slot was found in newModels, so indexOf finds it here; removing them gives the
            // consumer an ad-free list to place slots into.
            int indexOf = newModels.indexOf(adModel);
            newModels.remove(indexOf);
        }

        // Positions are applied in order to the growing list, so each one counts the slots
        // inserted before it. Example: content [a, b, c], one old slot and positions [1, 3] give
        // [a, slot, b, c], then [a, slot, b, new, c].
        List<Integer> adPositions = new ArrayList<>(consumer.getPositions(newModels, adModels));

        LogUtils.LOG_MONETIZATION("AdsAdapter", String.format("Filling ads in positions %s", Arrays.toString(adPositions.toArray())));

        while (!adPositions.isEmpty()) {
            int nextAdPosition = adPositions.get(0);
            // Old slots are used up before any new slot is made, so their ads leave the loaded-ad
            // list before indexing into it starts below.
            if (!adModels.isEmpty()) {
                RecyclerViewModel adModel = adModels.get(0);
                if (nextAdPosition <= newModels.size()) {
                    newModels.add(nextAdPosition, adModel);
                }
                else {
                    // An out-of-range position drops this old slot from the result.
                    LogUtils.LOG_MONETIZATION("AdsAdapter", "Wrong ad position");
                }

                adPositions.remove(0);
                adModels.remove(adModel);
                NativeAd adModelNativeAd = ((NativeAdItem) adModel.getModel()).getAssignedAd();
                if (adModelNativeAd != null) {
                    existingNativeAds.remove(adModelNativeAd);
                }
            }
            else {
                // New slots take loaded ads in list order. The index advances even when an ad is
                // null or not loaded, which leaves that slot without an ad.
                NativeAdItem adItem = new NativeAdItem(consumer.getAdManager(), nextAdPosition, consumer.getAdType());
                RecyclerViewModel<NativeAdItem, RecyclerView.ViewHolder> newAdModel = new NativeAdModel(context, adItem);

                if (nextNativeAdIndex < existingNativeAds.size()) {
                    NativeAd ad = existingNativeAds.get(nextNativeAdIndex);
                    if (ad != null && ad.isLoaded()) {
                        adItem.assignAd(ad);
                    }
                    nextNativeAdIndex++;
                }

                if (nextAdPosition <= newModels.size()) {
                    newModels.add(nextAdPosition, newAdModel);
                }
                else {
                    LogUtils.LOG_MONETIZATION("AdsAdapter", "Wrong ad position");
                }

                adPositions.remove(0);
            }
        }

        adapter.setModels(newModels, false);

        // Runs only after setModels, once the adapter holds the rebuilt list.
        consumer.fill();
    }
}
