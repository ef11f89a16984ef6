/*
 * Extends the base adapter with native ad placement. It holds a list of ad consumers and uses an
 * AdAdapterDelegate, built in init, to fill, collect and consume ads against the shared models
 * list. Model updates mark ad positions as stale, and an adapter observer then calls fillAds on
 * the next insert or remove notification. When an ad row attaches to the window, an impression
 * opportunity is reported if some consumer is active. init must run before any method that uses
 * the delegate.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdsAdapter extends BaseRecyclerViewAdapter implements AdAdapterV2 {

    private final List<AdConsumerV2> adConsumers;
    private AdAdapterDelegate adAdapterDelegate;
    /**
     * Position of the last ad row that reported an impression opportunity; -1 means none yet.
     */
    private int lastAdPosition = -1;
    /**
     * Should be set to true when ad positions may have changed (e.g. after set/add Models).
     * All callbacks from registered AdapterDataObserver will check this flag
     * and if it is true , will call fillAds.
     */
    private boolean adPositionsChanged;

    public AdsAdapter(Context context, List<AdConsumerV2> adConsumers) {
        super(context);
        this.adConsumers = adConsumers;
        // Only insert and remove notifications are watched, so a diff that only changes or moves
        // rows does not trigger fillAds even with the flag set.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (adPositionsChanged)
                    fillAds();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adPositionsChanged)
                    fillAds();
            }
        });
    }

    /**
     * The delegate is used without a null check, so this must run before onAdConsumed, getAdModels
     * and fillConsumer, and before fillAds runs with consumers present (including fillAds reached
     * through the observer after setModels or addModels).
     */
    public void init() {
        adAdapterDelegate = new AdAdapterDelegate(this);
    }

    @Override
    public void onAdConsumed(List<NativeAd> nativeAds) {
        adAdapterDelegate.onAdConsumed(nativeAds, models);
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int adType) {
        return adAdapterDelegate.getAdModels(adType, models);
    }

    @Override
    public void fillAds() {
        if (adConsumers == null || adConsumers.isEmpty())
            return;
        // Clearing the flag first means insert or remove notifications raised while filling skip
        // the observer's call unless something sets the flag again.
        adPositionsChanged = false;
        List<AdConsumerV2> consumers = getConsumers();
        for (AdConsumerV2 consumer : consumers) {
            if (!models.isEmpty())
                adAdapterDelegate.fillAds(context, consumer, models);
        }
    }

    @Override
    public void fillConsumer(AdConsumerV2 consumer) {
        if (models.isEmpty() || consumer == null)
            return;
        adAdapterDelegate.fillAds(context, consumer, models);
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return adConsumers;
    }

    @Override
    public void setModels(List<RecyclerViewModel> models) {
        // The flag must be set before super.setModels, because the diff dispatch inside it fires
        // the notifications the observer reacts to.
        adPositionsChanged = true;
        super.setModels(models);
    }

    @Override
    public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
        // The flag is assigned only after super returns, so the removal notifications fired inside
        // it still see the previous value; a true result defers fillAds to the next insert or
        // remove notification. The base class's empty-row removal also lands here.
        return adPositionsChanged = super.removeEntries(predicate);
    }

    public void setModels(List<RecyclerViewModel> models, boolean adPositionsChanged) {
        this.adPositionsChanged = adPositionsChanged;
        super.setModels(models);
    }

    @Override
    public void addModels(List<RecyclerViewModel> models) {
        adPositionsChanged = true;
        super.addModels(models);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;

        RecyclerViewModel model = models.get(position);

        // Example with ads at 3 and 10: attaching 3 reports and stores 3, attaching 3 again is
        // skipped, attaching 10 reports, and attaching 3 afterwards reports again. With no active
        // consumer, nothing is reported and lastAdPosition stays as it was.
        if (model instanceof NativeAdModel && lastAdPosition != position) {
            if (hasActiveConsumer()){
                NativeAdItem nativeAdItem = ((NativeAdModel) model).getModel();
                nativeAdItem.reportImpressionOpportunityEvent();
                lastAdPosition = position;
            }
        }
    }

    /**
     * True as soon as one consumer reports isActive; false for an empty consumer list.
     */
    private boolean hasActiveConsumer(){
        for (AdConsumerV2 adConsumerV2 : getConsumers()) {
            if (adConsumerV2.isActive())
                return true;
        }
        return false;
    }
}
