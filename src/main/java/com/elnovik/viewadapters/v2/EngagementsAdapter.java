/*
 * Recycler adapter for the engagements list. It adds holder creation for two row types and
 * inherits everything else from BaseRecyclerViewAdapter. The list's models decide which type each
 * row gets.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;

/**
 * The engagements list: EngagementNotificationModel rows (type 1) and BadgeNotificationModel rows
 * (type 2), which ViewHolderFactory does not know; every other type goes to it.
 */
public class EngagementsAdapter extends BaseRecyclerViewAdapter {

    public EngagementsAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Both types inflate the same list_item_engagement layout. Only the holder class differs,
        // and so does the way each row is filled.
        if (type == 1) {
            return new EngagementNotificationModel.EngagementViewHolder(
                    inflater.inflate(R.layout.list_item_engagement, viewGroup, false));
        } else if (type == 2) {
            return new BadgeNotificationModel.BadgeEngagementViewHolder(
                    inflater.inflate(R.layout.list_item_engagement, viewGroup, false));
        }
        // Passing any other type to the base keeps the shared row types working in this list.
        return super.onCreateViewHolder(viewGroup, type);
    }
}
