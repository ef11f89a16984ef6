package com.elnovik.fullcontent;

/**
 * One block of an article's full text: a piece of text (kept as HTML), an image, a video, or a
 * place for an ad.
 */
public class FullContentItem {
    public static final int TYPE_TEXT = 0;
    // A place the article's HTML marks for an ad; it has no content of its own.
    public static final int TYPE_AD = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;

    private final int type;
    // The HTML of a text block, or the source of an image or video.
    private final String content;

    public FullContentItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
