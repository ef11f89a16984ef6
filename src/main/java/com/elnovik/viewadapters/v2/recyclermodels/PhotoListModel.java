/*
 * Shows one Photo in a row whose root view is itself the ImageView, loading the picture through
 * ImageLoader.loadPhoto on every bind. Two rows match only when their view types and model classes
 * agree and the Photo objects are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.ImageLoader;

public class PhotoListModel extends RecyclerViewModel<Photo, PhotoListModel.ViewHolder> {

    private final ImageLoader imageLoader;

    public PhotoListModel(Context context, ImageLoader imageLoader, Photo model) {
        super(context, model);
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        imageLoader.loadPhoto(model)
                .into(holder.imageView);
    }

    @Override
    public int getItemType() {
        return 9105;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // This check also compares getItemType, which is 9105 here, and gives false when either
        // model is null.
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        Photo otherModel = (Photo) other.getModel();
        return getModel().equals(otherModel);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // Content equality is the same test as identity, so equal photos are never rebound for a
        // content change.
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        Photo otherModel = (Photo) other.getModel();
        return getModel().equals(otherModel);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            // The whole item view is cast, so the layout root for this type must be an ImageView.
            imageView = (ImageView) v;
        }
    }
}
