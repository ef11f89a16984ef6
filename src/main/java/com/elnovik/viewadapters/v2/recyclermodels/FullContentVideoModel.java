/*
 * Shows a video as a tappable thumbnail in a RecyclerView row, with the video URL string as the
 * model. Binding sizes the thumbnail for an image of unknown size, loads a thumbnail derived from
 * the URL, and makes a tap launch ExoPlayerVideoActivity with that URL. For list diffing, two rows
 * count as the same item and the same content exactly when their URLs are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentVideoModel extends RecyclerViewModel<String, FullContentVideoModel.ViewHolder> {

    public FullContentVideoModel(Context context, String videoUrl) {
        super(context, videoUrl);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Sized before loading so the thumbnail always gets the unknown-size layout, whatever the
        // holder showed before.
        ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_UNKNOWN_SIZE, holder.thumbnail);
        // A new loader is created on each bind rather than kept on the model.
        ImageLoader imageLoader = new ImageLoader(context);
        imageLoader.loadVideoThumbnail(new VideoThumbnail(model)).into(holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentExoplayer = new Intent(v.getContext(), ExoPlayerVideoActivity.class);
                // The URL string itself is the only extra passed to the player, under the key
                // video_uri.
                intentExoplayer.putExtra("video_uri", model);
                v.getContext().startActivity(intentExoplayer);
            }
        });
    }

    @Override
    public int getItemType() {
        return 9114;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // The model-class check runs first so that the String cast below cannot fail.
        if (!isSameModelClass(other)) {
            return false;
        }
        String otherModel = (String) other.getModel();
        return otherModel.equals(getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // Same test as isSameItem, since the URL is both the row's identity and its whole content.
        if (!isSameModelClass(other)) {
            return false;
        }
        String otherModel = (String) other.getModel();
        return otherModel.equals(getModel());
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public ImageView playIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.video_thumbnail);
            playIcon = (ImageView) itemView.findViewById(R.id.icon_play);
        }
    }
}
