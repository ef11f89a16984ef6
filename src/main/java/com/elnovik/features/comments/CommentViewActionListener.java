package com.elnovik.features.comments;

import com.elnovik.model.Comment;

/**
 * Actions on a comment row or its bottom sheet.
 */
public interface CommentViewActionListener {
    void onReportPressed(Comment comment);

    void onBlockPressed(Comment comment);

    void onReplyPressed(Comment comment);

    void onDeletePressed(Comment comment);

    /**
     * @param type the comment type (0 article, 1 post, 2 poll, 3 question, 4 answer)
     */
    void onVotePressed(Comment comment, int type, boolean upVote);

    void onAvatarPressed(Comment comment);

    void onExpandPressed(Comment comment);
}
