package com.elnovik.model;

import android.text.TextUtils;

/**
 * Glide model for an image URL. The type tells how the image can be laid out.
 */
public class Photo {
    // An image whose width and height are known.
    public static final int TYPE_SIZED = 0;
    // No image at all.
    public static final int TYPE_NO_IMAGE = 1;
    // An image of unknown size, laid out at a fixed aspect ratio.
    public static final int TYPE_UNKNOWN_SIZE = 3;

    private final String url;
    private final int width;
    private final int height;
    private final int type;

    public Photo(String url) {
        this(url, 0, 0);
    }

    /**
     * A width or height of 0 or less means the size is unknown. A null, empty or "None" url means
     * there is no image.
     */
    public Photo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
        if (!hasImage()) {
            this.type = TYPE_NO_IMAGE;
        } else if (width <= 0 || height <= 0) {
            this.type = TYPE_UNKNOWN_SIZE;
        } else {
            this.type = TYPE_SIZED;
        }
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(url) && !"None".equalsIgnoreCase(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;
        Photo photo = (Photo) o;
        return url != null ? url.equals(photo.url) : photo.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
