/*
 * Wraps a NativeAdItem as a row whose view type and binding come from the ad assigned to the item.
 * Binding is delegated only once the item reports itself loaded. The view type is read from the
 * assigned ad's provider, and item and content checks both use NativeAdItem.equals.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

public class NativeAdModel extends RecyclerViewModel<NativeAdItem, RecyclerView.ViewHolder> {

    public NativeAdModel(Context context, NativeAdItem model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Before loading finishes, the holder is left as it is.
        if (model.isLoaded()) {
            model.bindView(holder, position);
        }
    }

    @Override
    public int getItemType() {
        // Without an assigned ad or provider, the type is -1. Otherwise the provider is first
        // given the ad's layout mode, so asking for the view type also fixes the provider's
        // layout.
        int itemViewType = -1;
        if (model.getAssignedAd() != null &&
                model.getAssignedAd().getProvider() != null) {
            NativeAdCarrier.RealAdViewProvider provider = model.getAssignedAd().getProvider();
            NativeAd nativeAd = model.getAssignedAd();
            provider.setLayoutMode(nativeAd.getLayoutMode());
            itemViewType = model.getAssignedAd().getProvider().getItemViewType();
        }
        return itemViewType;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // use same type
        if (!isSameModelClass(other)) {
            return false;
        }
        // Matching and content use the same equals test, so an equal item always counts as
        // unchanged.
        NativeAdItem otherModel = (NativeAdItem) other.getModel();
        return otherModel.equals(this.getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // use same type
        if (!isSameModelClass(other)) {
            return false;
        }
        NativeAdItem otherModel = (NativeAdItem) other.getModel();
        return otherModel.equals(this.getModel());
    }

}
