/*
 * Carries a comment to be posted, its target ids, its type and an optional parent comment between
 * Android components as a Parcelable. Article factories set type 0 and fill clusterId, while
 * soapbox factories take the entry's comment type and id and leave clusterId at 0. writeToParcel
 * and the Parcel constructor must read and write fields in the same order.
 */
package com.elnovik.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;

public class CommentPostData implements Parcelable {
    /**
     * getStringType maps these codes to names; INVALID and any other code map to "".
     */
    public static final int POST = 1, POLL = 2, QUESTION = 3, ANSWER = 4, INVALID = 0;
    /**
     * id is the article item id or the soapbox entry id, depending on the factory used.
     */
    public long clusterId, id;
    public int type;
    public String comment;
    public Comment parent;

    private CommentPostData() {
    }

    public static CommentPostData createForArticle(String comment, long clusterId, long itemId) {
        return createForArticle(comment, null, clusterId, itemId);
    }

    public static CommentPostData createForArticle(long clusterId, long itemId) {
        return createForArticle("", null, clusterId, itemId);
    }

    public static CommentPostData createForArticle(String comment, Comment parent, long clusterId, long itemId) {
        CommentPostData data = new CommentPostData();
        // Type 0 equals INVALID, so article data reports "" from getStringType.
        data.type = 0;
        data.comment = comment;
        data.clusterId = clusterId;
        data.id = itemId;
        data.parent = parent;
        return data;
    }

    public static CommentPostData createWithArticleIds(RelatedItems item) {
        // The cluster id comes from the item's nested clusters object, which must be non-null.
        return createForArticle("", null, item.clusters.clusterID, item.itemID);
    }

    public static CommentPostData createWithSoapboxIds(SoapboxEntry entry) {
        return createForSoapbox("", null, entry.getCommentType(), entry.getID());
    }

    public static CommentPostData createForSoapbox(String comment, SoapboxEntry entry) {
        return createForSoapbox(comment, null, entry.getCommentType(), entry.getID());
    }

    public static CommentPostData createForSoapbox(SoapboxEntry entry) {
        return createForSoapbox("", entry);
    }

    /**
     * clusterId is never set here and stays 0.
     */
    public static CommentPostData createForSoapbox(String comment, Comment parent, int type, long itemId) {
        CommentPostData data = new CommentPostData();
        data.type = type;
        data.comment = comment;
        data.parent = parent;
        data.id = itemId;
        return data;
    }

    public String getStringType() {
        return getStringType(type);
    }

    public static String getStringType(int type) {
        // For example, 3 gives "question" and 0 or 7 gives "".
        return type == POST ? "post" : type == POLL ? "poll" : type == QUESTION ? "question" : type == ANSWER ? "answer" : "";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is type, id, clusterId, parent, comment; the Parcel constructor below reads back
        // in exactly this order.
        dest.writeInt(this.type);
        dest.writeLong(this.id);
        dest.writeLong(this.clusterId);
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.comment);
    }

    public static final Parcelable.Creator<CommentPostData> CREATOR = new Parcelable.Creator<CommentPostData>() {
        @Override
        public CommentPostData createFromParcel(Parcel source) {
            return new CommentPostData(source);
        }

        @Override
        public CommentPostData[] newArray(int size) {
            return new CommentPostData[size];
        }
    };

    protected CommentPostData(Parcel in) {
        this.type = in.readInt();
        this.id = in.readLong();
        this.clusterId = in.readLong();
        // Comment's class loader lets the nested parent be rebuilt; a null parent written above
        // reads back as null.
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.comment = in.readString();
    }
}
