/*
 * Displays one image, given by its URL string, in a RecyclerView row using Glide. The original
 * download is cached on disk and center-cropped into the view. Two rows match as the same item and
 * as the same content when isSameModelAndViewType passes and their URLs are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageListModel extends RecyclerViewModel<String, ImageListModel.ViewHolder> {

    public ImageListModel(Context context, String imageUrl) {
        super(context, imageUrl);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // DiskCacheStrategy.SOURCE keeps the original downloaded data on disk, so binding the same
        // URL again can be served from the disk cache instead of downloading it again.
        Glide.with(context).load(model).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(holder.imageView);
    }

    @Override
    public int getItemType() {
        return 9106;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // The model and view-type check guards the String cast that follows.
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        String otherModel = (String) other.getModel();
        return getModel().equals(otherModel);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        String otherModel = (String) other.getModel();
        return getModel().equals(otherModel);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            // The row's root view is itself the ImageView, so this holder's layout must have an
            // ImageView at its root.
            imageView = (ImageView) view;
        }
    }
}
