package com.elnovik.viewadapters.v2.recyclermodels;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stands for a row whose view type no holder is known for. Such a row shows nothing.
 */
public class UnknownModel {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
