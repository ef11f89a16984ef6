package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The current user's state for one soapbox entry: vote, report, and for polls the voted option
 * and the read token. The id is derived from the entry's server id and type, so every update of
 * the same entry hits the same row.
 */
@DatabaseTable(tableName = "SoapboxMetadata")
public class SoapboxMetadata {
    // Status bits. A vote is up or down; a report is kept beside it.
    public static final int STATUS_UPVOTED = 1;
    public static final int STATUS_DOWNVOTED = 2;
    public static final int STATUS_REPORTED = 4;

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public long serverId;

    @DatabaseField
    public int type;

    @DatabaseField
    public int status;

    @DatabaseField
    public String readToken;

    @DatabaseField
    public String votedOption;

    SoapboxMetadata() {
        // for ORMLite
    }

    public SoapboxMetadata(long serverId, int type) {
        this(serverId, 0, type);
    }

    public SoapboxMetadata(long serverId, int status, int type) {
        this.id = 31 * (int) (serverId ^ (serverId >>> 32)) + type;
        this.serverId = serverId;
        this.status = status;
        this.type = type;
    }

    /**
     * Copies every field. A null source gives an empty metadata.
     */
    public SoapboxMetadata(SoapboxMetadata other) {
        if (other != null) {
            this.id = other.id;
            this.serverId = other.serverId;
            this.type = other.type;
            this.status = other.status;
            this.readToken = other.readToken;
            this.votedOption = other.votedOption;
        }
    }

    public void upVote() {
        status = (status & ~STATUS_DOWNVOTED) | STATUS_UPVOTED;
    }

    public void downVote() {
        status = (status & ~STATUS_UPVOTED) | STATUS_DOWNVOTED;
    }

    public void report() {
        status |= STATUS_REPORTED;
    }

    public boolean isUpVoted() {
        return (status & STATUS_UPVOTED) != 0;
    }

    public boolean isDownVoted() {
        return (status & STATUS_DOWNVOTED) != 0;
    }

    public boolean isReported() {
        return (status & STATUS_REPORTED) != 0;
    }

    public boolean userCastedPollVote() {
        return !TextUtils.isEmpty(votedOption);
    }
}
