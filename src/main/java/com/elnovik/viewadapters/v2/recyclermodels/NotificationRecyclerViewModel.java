package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the notification rows: the model is the engagement the row tells about.
 */
public abstract class NotificationRecyclerViewModel<T, S extends RecyclerView.ViewHolder> extends RecyclerViewModel<T, S> {

    public NotificationRecyclerViewModel(Context context, T model) {
        super(context, model);
    }
}
