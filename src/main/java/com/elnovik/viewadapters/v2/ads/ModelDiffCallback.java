/*
 * Lets DiffUtil compare two model lists by position, asking each old model whether it is the same
 * item as the new one and then whether it has the same content. The lists are raw, so each element
 * must be a RecyclerViewModel or the casts fail.
 */
package com.elnovik.viewadapters.v2.ads;

import android.support.v7.util.DiffUtil;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

class ModelDiffCallback extends DiffUtil.Callback {
    final List newModels;
    final List oldModels;
    final AdAdapterDelegate delegate;

    ModelDiffCallback(AdAdapterDelegate delegate, List oldModels, List newModels) {
        this.delegate = delegate;
        this.oldModels = oldModels;
        this.newModels = newModels;
    }

    @Override
    public int getOldListSize() {
        return oldModels.size();
    }

    @Override
    public int getNewListSize() {
        return newModels.size();
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        RecyclerViewModel oldModel = (RecyclerViewModel) oldModels.get(oldItemPosition);
        RecyclerViewModel newModel = (RecyclerViewModel) newModels.get(newItemPosition);
        return oldModel.isSameItem(newModel);
    }

    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        // DiffUtil asks this only for pairs that areItemsTheSame reported as the same item.
        RecyclerViewModel oldModel = (RecyclerViewModel) oldModels.get(oldItemPosition);
        RecyclerViewModel newModel = (RecyclerViewModel) newModels.get(newItemPosition);
        return oldModel.isSameContent(newModel);
    }
}
