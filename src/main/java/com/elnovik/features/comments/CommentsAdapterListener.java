/*
 * Keeps a comment list adapter in step with CommentsManager events for one item. A post or reply
 * whose itemId matches is handed to the supplied action, which decides how the comment enters the
 * list, and then the configured count rows are refreshed. A vote on that item rebinds the voted
 * comment's row. Events for any other itemId leave the list untouched.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class CommentsAdapterListener extends BaseCommentsListener {

    private final BaseRecyclerViewAdapter adapter;
    private final CommentsManager commentsManager;
    private final Action<Comment> action;
    private final List<Class<?>> updateModelClass;
    private final long itemId;

    public CommentsAdapterListener(BaseRecyclerViewAdapter adapter,
                                   CommentsManager commentsManager,
                                   Action<Comment> action,
                                   List<Class<?>> updateModelClass,
                                   long itemId) {
        // Fails at once on a null adapter, since every callback uses it. The other arguments are
        // not checked, so a null action fails only when a matching post or reply arrives.
        if (adapter == null)
            throw new NullPointerException("adapter == null");
        this.adapter = adapter;
        this.commentsManager = commentsManager;
        this.action = action;
        this.updateModelClass = updateModelClass;
        this.itemId = itemId;
    }

    @Override
    public void onReplied(Comment comment, int pos, long itemId) {
        // Replies for other items are ignored, as posts are.
        if (this.itemId == itemId) {
            action.act(comment);
            updateCommentCount();
        }
    }

    @Override
    public void onPosted(Comment comment, int pos, long itemId) {
        if (this.itemId == itemId) {
            action.act(comment);
            updateCommentCount();
        }
    }

    @Override
    public void onVoted(Comment comment, boolean isUpVote, long itemId) {
        if (this.itemId == itemId) {
            // The row is found by comment id among CommentModel rows and gets a full rebind, not
            // the BIND_VOTE payload that BaseCommentViewActionListener uses.
            RecyclerViewModel recyclerViewModel = adapter.findWithID(CommentModel.class, comment.id);
            int index = adapter.indexOf(recyclerViewModel);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * A report leaves the list unchanged.
     */
    @Override
    public void onReported(Comment comment, long itemId) {
    }

    /**
     * A null class list refreshes nothing. For each class, only the first row found from position
     * 0 is notified, and a missing class is skipped.
     */
    public void updateCommentCount() {
        if (updateModelClass != null) {
            for (Class<?> modelClass : updateModelClass) {
                int index = adapter.indexOfClass(modelClass, 0);
                if (index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }
}
