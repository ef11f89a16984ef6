/*
 * Holds one comment with its author, votes, badges and nested replies, and carries it between
 * Android components as a Parcelable. flatten() walks the reply tree recursively so callers get
 * one list. writeToParcel and Comment(Parcel) must keep the same field order, and the replies are
 * read back through this class's own CREATOR, which rebuilds the whole tree.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on an article or a soapbox entry, filled by Gson. Replies come nested in "replies";
 * a reply carries the id of the comment it answers in "inReplyTo".
 */
public class Comment implements Parcelable {
    public long id;
    public String body;
    public String displayName;
    public String authorNetwork;
    public String authorNetworkID;
    public long postTime;
    public int upVotes;
    public int downVotes;
    // 0 for a top-level comment.
    public long inReplyTo;
    public List<Badge> badges;
    public List<Comment> replies;

    public Comment() {
    }

    public long getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }

    /**
     * Any nonzero inReplyTo counts, whatever the replies list holds.
     */
    public boolean isReply() {
        return inReplyTo != 0;
    }

    /**
     * The network names match exactly and case-sensitively; a null authorNetwork makes all three
     * checks false.
     */
    public boolean isFacebook() {
        return "Facebook".equals(authorNetwork);
    }

    public boolean isTwitter() {
        return "Twitter".equals(authorNetwork);
    }

    public boolean isGoogle() {
        return "Google".equals(authorNetwork);
    }

    /**
     * The author's reader badge, or null when there is none. With several, the first wins.
     */
    public Badge getReaderBadge() {
        if (badges != null) {
            for (Badge badge : badges) {
                if (Badge.TYPE_READER.equals(badge.badgeType)) {
                    return badge;
                }
            }
        }
        return null;
    }

    /**
     * This comment followed by all its replies, depth first, each reply after its parent.
     */
    public List<Comment> flatten() {
        // For a comment with replies A (which has A1 and A2), B and C, the result is [this, A, A1,
        // A2, B, C], six entries. The recursion is as deep as the nesting.
        List<Comment> result = new ArrayList<>();
        result.add(this);
        if (replies != null) {
            for (Comment reply : replies) {
                result.addAll(reply.flatten());
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by Comment(Parcel).
        dest.writeLong(this.id);
        dest.writeString(this.body);
        dest.writeString(this.displayName);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        dest.writeLong(this.postTime);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeLong(this.inReplyTo);
        // A null list is written as a marker that createTypedArrayList reads back as null, so a
        // comment without badges or replies keeps null rather than an empty list.
        dest.writeTypedList(this.badges);
        dest.writeTypedList(this.replies);
    }

    protected Comment(Parcel in) {
        this.id = in.readLong();
        this.body = in.readString();
        this.displayName = in.readString();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        this.postTime = in.readLong();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.inReplyTo = in.readLong();
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        // Each reply goes through this same CREATOR, so nested replies come back at every depth.
        this.replies = in.createTypedArrayList(Comment.CREATOR);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
