package com.elnovik.model;

/**
 * Glide model for the first frame of a video, keyed by the video URL.
 */
public class VideoThumbnail {
    private final String url;

    public VideoThumbnail(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
