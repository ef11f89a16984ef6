/*
 * A poll entry with an id, title, option list, expiration value and vote results. It can be passed
 * through a Parcel and is never editable. It can be filled from another poll with copy, or from a
 * poll result response with setFromResult, which also replaces the vote map.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.social.CommentPostData;

import java.util.ArrayList;

public class SoapboxPoll extends SoapboxEntry {
    /**
     * -1 means there is no expiration data.
     */
    public long expirationDate = -1L;
    public PollResult pollResult;
    public long pollID;
    public String title;

    @Nullable
    public ArrayList<String> options;

    public boolean hasExpirationData() {
        return expirationDate != -1;
    }

    public boolean isPollExpired() {
        // A poll counts as expired for 0 or any negative value except -1. For example, 0 and -5
        // are expired, while -1 and any positive value are not.
        return expirationDate <= 0 && expirationDate != -1;
    }

    public boolean hasPollResults() {
        // Needs a result object whose vote map is non-null.
        return pollResult != null && pollResult.isValid();
    }

    @Override
    public long getID() {
        return pollID;
    }

    @Override
    public int getCommentType() {
        return CommentPostData.POLL;
    }

    @Override
    public int getType() {
        return SoapboxEntry.TYPE_POLL;
    }

    @Override
    public String getNamedType() {
        return "Poll";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.expirationDate);
        dest.writeParcelable(this.pollResult, flags);
        dest.writeLong(this.pollID);
        dest.writeString(this.title);
        dest.writeStringList(this.options);

    }

    public SoapboxPoll() {
    }

    protected SoapboxPoll(Parcel in) {
        super(in);
        this.expirationDate = in.readLong();
        this.pollResult = in.readParcelable(PollResult.class.getClassLoader());
        this.pollID = in.readLong();
        this.title = in.readString();
        this.options = in.createStringArrayList();
    }

    public static final Parcelable.Creator<SoapboxPoll> CREATOR = new Parcelable.Creator<SoapboxPoll>() {
        @Override
        public SoapboxPoll createFromParcel(Parcel source) {
            return new SoapboxPoll(source);
        }

        @Override
        public SoapboxPoll[] newArray(int size) {
            return new SoapboxPoll[size];
        }
    };

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);
        this.expirationDate = ((SoapboxPoll) entry).expirationDate;
        this.options = ((SoapboxPoll) entry).options;
        this.title = ((SoapboxPoll) entry).title;
        this.pollID = ((SoapboxPoll) entry).pollID;
        this.pollResult = ((SoapboxPoll) entry).pollResult;
        this.totalVotes = ((SoapboxPoll) entry).totalVotes;

        if (this.pollResult == null)
            this.pollResult = new PollResult();
    }

    public void setFromResult(PollResultResponse result) {
        // result.poll must not be null. Only the base fields come from it, because super.copy
        // skips the poll fields. The existing PollResult object is kept and only its votes are
        // replaced, so readToken and the up/down counts stay as they were.
        super.copy(result.poll);
        if (this.pollResult == null)
            this.pollResult = new PollResult();
        this.pollResult.votes = result.votes;

        this.options = result.poll.options;
    }
}
