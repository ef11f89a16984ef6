/*
 * Picks recycler items whose model is a SoapboxViewModel written by the given author network ID;
 * items holding any other model type are never matched.
 */
package com.elnovik.utilities;

import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

public class BlockUserPredicate implements Predicate<RecyclerViewModel> {
    String authorNetworkID;

    public BlockUserPredicate(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    @Override
    public boolean apply(RecyclerViewModel input) {
        if (input.getModel() instanceof SoapboxViewModel) {
            SoapboxViewModel model = ((SoapboxViewModel) input.getModel());
            // The stored ID must be non-null, since equals is called on it.
            return authorNetworkID.equals(model.entry.authorNetworkID);
        }
        return false;
    }
}
