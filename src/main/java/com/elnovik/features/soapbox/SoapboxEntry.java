/*
 * Abstract base for the feed entries: polls, posts, questions, answers and others. It holds the
 * shared author, time, vote and comment-count fields and the Open Graph extras. Each subclass
 * supplies its id, type and title and may override the body and editability. The base provides
 * image URL extraction, picks a main photo, copies shared fields and defines the base Parcel
 * layout that subclasses extend.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentPostData;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class SoapboxEntry implements Parcelable {
    /**
     * The type values are not contiguous: no constant uses 3.
     */
    public static final int TYPE_POLL = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_QUESTION = 2;
    public static final int TYPE_ANSWER = 4;
    public static final int TYPE_YOUTUBE_VIDEO = 5;
    public static final int TYPE_TIP = 6;
    public static final String TIP_PREFIX = "[TIP]";
    /**
     * This is the regex source string for the literal "[TIP]", with the bracket escaped, for use
     * with split or replaceAll.
     */
    public static final String TIP_PREFIX_REGEX = Pattern.compile("\\[TIP]").pattern();

    // maps an entry type to its comment type, -1 when there is none
    public static int toCommentType(int type) {
        switch (type) {
            case TYPE_ANSWER:
                return TYPE_QUESTION;
            case TYPE_POLL:
                return CommentPostData.POLL;
            case TYPE_QUESTION:
                return CommentPostData.QUESTION;
            case TYPE_POST:
                return CommentPostData.POST;
        }
        return -1;
    }

    public abstract long getID();

    public abstract int getCommentType();

    public abstract int getType();

    public abstract String getNamedType();

    public abstract String getTitle();

    public List<Badge> badges;

    public long postTime;
    public long updateTime;
    public int totalVotes;
    public int upVotes;
    public int downVotes;
    public int commentsCount;
    public int commentatorsCount;
    public String displayName;
    public String authorNetwork;
    public String authorNetworkID;
    public String mailbox;
    public OpenGraphModel extras;

    @Nullable
    public Comment comment;

    /**
     * Entries are editable by default; polls override this to false.
     */
    public boolean isEditable() {
        return true;
    }

    @Nullable
    public List<String> imagesUrl;

    @Nullable
    public List<String> getImagesUrl() {
        return imagesUrl;
    }

    /**
     * Assigns references, so badges and extras are shared with the source. totalVotes,
     * commentatorsCount, imagesUrl and comment are not copied here.
     */
    public void copy(SoapboxEntry entry) {
        this.authorNetwork = entry.authorNetwork;
        this.authorNetworkID = entry.authorNetworkID;
        this.badges = entry.badges;
        this.updateTime = entry.updateTime;
        this.upVotes = entry.upVotes;
        this.downVotes = entry.downVotes;
        this.commentsCount = entry.commentsCount;
        this.displayName = entry.displayName;
        this.postTime = entry.postTime;
        this.mailbox = entry.mailbox;
        this.extras = entry.extras;
    }


    /**
     * Empty or null text leaves imagesUrl as it was, which may be null. Otherwise it becomes a new
     * list of the found URLs, or an immutable empty list when none are found.
     */
    public final void extractImages(final String body) {
        if (!TextUtils.isEmpty(body)) {
            List<String> images = CommonUtilities.extractAllImages(body);
            if (images != null && !images.isEmpty()) {
                imagesUrl = new ArrayList<>(images);
            } else
                imagesUrl = Collections.emptyList();
        }
    }

    /**
     * In the base class this passes no text, so imagesUrl is left unchanged. SoapboxPost overrides
     * it to use its own text.
     */
    public void extractImages() {
        extractImages("");
    }

    @Nullable
    public Photo getMainPhoto() {
        Photo photo;
        if (getImagesUrl() != null && !getImagesUrl().isEmpty()) {
            String imgUrl = getImagesUrl().get(0);
            photo = new Photo(imgUrl);
        } else if (extras != null && !TextUtils.isEmpty(extras.getImageUrl())) {
            photo = new Photo(extras.getImageUrl());
        } else
            photo = null;
        return photo;
    }

    public String getBody() {
        return "";
    }

    public boolean isPost() {
        return getType() == TYPE_POST;
    }

    public boolean isPoll() {
        return getType() == TYPE_POLL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.postTime);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.totalVotes);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.commentsCount);
        dest.writeInt(this.commentatorsCount);
        dest.writeString(this.displayName);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        dest.writeTypedList(this.badges);
        dest.writeString(this.mailbox);
        dest.writeParcelable(this.extras, flags);
        // A null list is written with length -1, and createStringArrayList returns null for it, so
        // a null imagesUrl stays null.
        dest.writeStringList(this.imagesUrl);
    }

    public SoapboxEntry() {
    }

    protected SoapboxEntry(Parcel in) {
        this.postTime = in.readLong();
        this.updateTime = in.readLong();
        this.totalVotes = in.readInt();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.commentsCount = in.readInt();
        this.commentatorsCount = in.readInt();
        this.displayName = in.readString();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        this.mailbox = in.readString();
        // The OpenGraphModel class loader lets readParcelable find its CREATOR.
        this.extras = in.readParcelable(OpenGraphModel.class.getClassLoader());
        this.imagesUrl = in.createStringArrayList();
    }
}
