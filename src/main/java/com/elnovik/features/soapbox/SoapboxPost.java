/*
 * A post entry with an id, title, full body and preview text. When the body is empty, both image
 * extraction and the preview fall back to the preview text. Copying from another post takes its id
 * and body and sets the preview from that body when there is one.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.social.CommentPostData;

public class SoapboxPost extends SoapboxEntry {
    public long postID;
    public String body;
    public String previewText;
    public String title;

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
        return SoapboxEntry.TYPE_POST;
    }

    @Override
    public String getNamedType() {
        return "Post";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.postID);
        dest.writeString(this.body);
        dest.writeString(this.previewText);
        dest.writeString(this.title);
    }

    public SoapboxPost() {
    }

    protected SoapboxPost(Parcel in) {
        super(in);
        this.postID = in.readLong();
        this.body = in.readString();
        this.previewText = in.readString();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<SoapboxPost> CREATOR = new Parcelable.Creator<SoapboxPost>() {
        @Override
        public SoapboxPost createFromParcel(Parcel source) {
            return new SoapboxPost(source);
        }

        @Override
        public SoapboxPost[] newArray(int size) {
            return new SoapboxPost[size];
        }
    };

    @Override
    public void extractImages() {
        if (!TextUtils.isEmpty(body))
            extractImages(body);
        else
            extractImages(previewText);
    }

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);

        this.postID = entry.getID();
        this.body = entry.getBody();
        if (!TextUtils.isEmpty(body))
            this.previewText = ((SoapboxPost) entry).body;
        else
            previewText = ((SoapboxPost) entry).previewText;
    }

    @Override
    public String getBody() {
        return body;
    }

    /**
     * Returns the body when it is non-empty, otherwise previewText, which may be null.
     */
    public String getPreviewText() {
        return !TextUtils.isEmpty(body) ? body : previewText;
    }
}
