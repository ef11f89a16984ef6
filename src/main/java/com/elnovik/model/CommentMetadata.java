package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The current user's vote on one comment. The id is derived from the comment id and the comment
 * type (0 article, 1 post, 2 poll, 3 question, 4 answer), so a new vote on the same comment
 * updates its row.
 */
@DatabaseTable(tableName = "CommentMetadata")
public class CommentMetadata {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private long commentId;

    @DatabaseField
    private int type;

    @DatabaseField
    private boolean upVoted;

    @DatabaseField
    private boolean downVoted;

    CommentMetadata() {
        // for ORMLite
    }

    public CommentMetadata(long commentId, int type, boolean upVote) {
        this.id = 31 * (int) (commentId ^ (commentId >>> 32)) + type;
        this.commentId = commentId;
        this.type = type;
        this.upVoted = upVote;
        this.downVoted = !upVote;
    }

    public int getId() {
        return id;
    }

    public long getCommentId() {
        return commentId;
    }

    public boolean isUpVoted() {
        return upVoted;
    }

    public boolean isDownVoted() {
        return downVoted;
    }
}
