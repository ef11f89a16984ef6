/*
 * Represents a tip entry whose title may start with a prefix that getTitle strips; it reports the
 * tip type to shared code but uses the post comment type. extractImages prefers body over
 * previewText, and copy fills a tip from either a tip or a post.
 */
package com.elnovik.features.soapbox;

import android.text.TextUtils;

import com.elnovik.social.CommentPostData;

public class SoapboxTip extends SoapboxEntry {

    public long postID;
    public String title;
    public String body;
    public String previewText;

    @Override
    public long getID() {
        return postID;
    }

    @Override
    public int getCommentType() {
        return CommentPostData.POST;
    }

    @Override
    public int getType() {
        return SoapboxEntry.TYPE_TIP;
    }

    @Override
    public String getNamedType() {
        return "Tip";
    }

    @Override
    public String getTitle() {
        // Only the first match of TIP_PREFIX_REGEX is removed, and a null or empty title is
        // returned unchanged instead of reaching replaceFirst.
        return !TextUtils.isEmpty(title) ? title.replaceFirst(TIP_PREFIX_REGEX, "") : title;
    }

    @Override
    public void extractImages() {
        if(!TextUtils.isEmpty(body))
            extractImages(body);
        else
            extractImages(previewText);
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);
        this.postID = entry.getID();
        // if body is empty we copy previewText
        this.body = entry.getBody();
        // previewText becomes the source's body when that body has text, else the source's
        // previewText; a source that is neither a tip nor a post leaves previewText as it was.
        if(entry instanceof SoapboxTip) {
            if(!TextUtils.isEmpty(this.body)) {
                this.previewText = ((SoapboxTip)entry).body;
            } else {
                this.previewText = ((SoapboxTip)entry).previewText;
            }
        } else if(entry instanceof SoapboxPost) {
            if(!TextUtils.isEmpty(this.body)) {
                this.previewText = ((SoapboxPost)entry).body;
            } else {
                this.previewText = ((SoapboxPost)entry).previewText;
            }
        }
    }

}
