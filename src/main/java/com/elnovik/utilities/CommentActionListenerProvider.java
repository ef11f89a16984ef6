package com.elnovik.utilities;

import com.elnovik.features.comments.CommentViewActionListener;

/**
 * Implemented by the screens that show comments, so the comment bottom sheet can reach their
 * listener.
 */
public interface CommentActionListenerProvider {
    CommentViewActionListener provideCommentsListener();
}
