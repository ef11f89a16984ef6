package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Recycler view can have multiple view types. A
 * {@link RecyclerViewModel} represents one type.
 */
public abstract class RecyclerViewModel<T, S extends RecyclerView.ViewHolder> {

    protected final Context context;
    protected T model;


    public T getModel() {
        return model;
    }

    public RecyclerViewModel(Context context, T model) {
        this.context = context;
        this.model = model;
    }

    /**
     * If there is a cheaper way to update you can override this
     *
     * @param holder   The ViewHolder
     * @param position The position to bind to
     * @param payloads Param payloads
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // do nothing to default way
    }

    /**
     * Full bind. The payload variant above does nothing by default, so models that need partial
     * updates must override it.
     */
    public abstract void onBindViewHolder(S holder, int position);

    public abstract int getItemType();

    /**
     * Whether the other model's data is an instance of this model's data class.
     */
    protected boolean isSameModelClass(RecyclerViewModel other) {
        // Returns false when the other model or its data is null. This model's data must be
        // non-null. isInstance also accepts subclasses, so a.isSameModelClass(b) can differ from
        // b.isSameModelClass(a).
        return (other != null && other.getModel() != null) ?  getModel().getClass().isInstance(other.getModel()) : false ;
    }

    /**
     * By default any two models with compatible data classes count as the same item with the same
     * content. Subclasses override this with real comparisons.
     */
    public boolean isSameItem(RecyclerViewModel other) {
        return this.isSameModelClass(other);
    }

    public boolean isSameContent(RecyclerViewModel other) {
        return this.isSameModelClass(other);
    }

    /**
     * Like isSameModelClass, but this also tolerates a null model on this side and requires equal
     * view types.
     */
    protected boolean isSameModelAndViewType(RecyclerViewModel other) {
        return (other != null && other.getModel() != null && getModel() != null) &&
                getItemType() == other.getItemType() &&
                getModel().getClass().isInstance(other.getModel());
    }

    /**
     * Stable id of the item, {@link RecyclerView#NO_ID} by default.
     */
    public long getItemId(){
        // Models without a stable id return NO_ID. OpenGraphListModel overrides this.
        return RecyclerView.NO_ID;
    }

    /**
     * Called when the view of this item is attached to the window.
     * Override this to react to it.
     *
     * @param holder The type of the ViewHolder
     */
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

    }

    /**
     * You should undo stuff you did in {@link #onViewAttachedToWindow(RecyclerView.ViewHolder)} in this method
     *
     * @param holder The type of the ViewHolder
     */
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

    }


}
