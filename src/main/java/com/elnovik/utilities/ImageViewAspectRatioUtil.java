package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

import com.elnovik.model.Photo;

/**
 * Sizes an image view (or the view holding it) by the type of the photo it shows (see Photo): full width, with a height
 * taken from the screen width.
 */
public class ImageViewAspectRatioUtil {

    /**
     * Type 1 (no image) gets no height. Type 0 (a news image of known size) gets a 3:2 cover;
     * types 2 and 3 (unknown size, web and post images) get 16:9.
     */
    public static void updateLayoutParams(int photoType, View view) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height;
        if (photoType == Photo.TYPE_NO_IMAGE) {
            height = 0;
        } else if (photoType == Photo.TYPE_SIZED) {
            height = width * 2 / 3;
        } else {
            height = width * 9 / 16;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
