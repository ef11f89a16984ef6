/*
 * Turns taps on a comment row into calls on the shared CommentsManager, then brings the recycler
 * adapter in line with the result. Report, block and delete first ask the manager and touch the
 * adapter only when that call returns true, while a vote refreshes rows whatever happens. Post
 * data for reports, deletes and replies is built from the listener's type, itemId and clusterId,
 * so setClusterId must be called before an action with type 0 for the cluster id to be right.
 * After a change, the rows whose classes were passed to the constructor are notified so they
 * rebind.
 */
package com.elnovik.features.comments;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.elnovik.R;
import com.elnovik.fragments.CommentBottomSheetFragment;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class BaseCommentViewActionListener implements CommentViewActionListener {

    private final BaseRecyclerViewAdapter adapter;
    private final Context context;
    private final FragmentManager fragmentManager;
    private final CommentsManager commentsManager;
    /**
     * Stays zero until setClusterId is called, and is read only when type is 0.
     */
    private long clusterId;
    private long itemId;
    /**
     * Classes of rows to refresh after a change. When this is null, no row is refreshed, and for
     * each class only its first row is notified.
     */
    @Nullable private List<Class<?>> updateModelClass;
    private int type;

    public BaseCommentViewActionListener(BaseRecyclerViewAdapter adapter,
                                         Context context,
                                         FragmentManager fragmentManager,
                                         @Nullable List<Class<?>> modelClassList,
                                         long itemId,
                                         int type) {
        this.adapter = adapter;
        this.context = context;
        this.fragmentManager = fragmentManager;
        // The manager is the process-wide instance obtained from the context, so other listeners
        // see the same state.
        this.commentsManager = CommentsManager.getInstance(context);
        updateModelClass = modelClassList;
        this.type = type;
        this.itemId = itemId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }


    @Override
    public void onReportPressed(Comment comment) {
        // report returns whether the report went through; when it returns false, no snackbar is
        // shown and no row changes. The empty text and null parent give post data that only
        // identifies the item.
        if (commentsManager.report(comment, type, createCommentPostData("", null))) {
            // Requires the context to be an AppCompatActivity; any other Context fails this cast
            // with ClassCastException.
            AppCompatActivity activity = (AppCompatActivity) context;
            Snackbar.make(activity.getWindow().getDecorView(), R.string.please_wait, Snackbar.LENGTH_LONG).show();
            updateCommentsCount();
        }
    }

    private CommentPostData createCommentPostData(String comment, Comment parent) {
        // type 0 is an article comment, anything else belongs to a soapbox entry
        return type == 0
                ? CommentPostData.createForArticle(comment, parent, clusterId, itemId)
                : CommentPostData.createForSoapbox(comment, parent, type, itemId);
    }

    @Override
    public void onBlockPressed(final Comment comment) {
        final String currentUserDisplayName = CommentsManager.getCurrentDisplayName();
        if (commentsManager.blockUser(comment.authorNetworkID, currentUserDisplayName)) {
            // Finds every comment row written by the blocked author, whatever its position in the
            // list.
            List<RecyclerViewModel> allComments =
                    adapter.findAll(new Predicate<RecyclerViewModel>() {
                        @Override
                        public boolean apply(RecyclerViewModel recyclerViewModel) {
                            if (recyclerViewModel instanceof CommentModel) {
                                Comment entry = ((CommentModel) recyclerViewModel).getModel();
                                if (entry.authorNetworkID.equals(comment.authorNetworkID)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
            ArrayList<Comment> commentList = new ArrayList<>();
            for (RecyclerViewModel commentViewModel : allComments) {
                // The cast holds because the predicate above only accepts CommentModel rows.
                Comment cmt = (Comment) commentViewModel.getModel();
                // Collects every comment that flatten returns for each matched row, so the removal
                // below covers all of them.
                commentList.addAll(cmt.flatten());
            }

            // Rows are matched by comment id, not by object, so a row holding another Comment
            // instance with the same id is removed too. Each row is checked against the whole
            // collected list, which costs rows times collected comments comparisons.
            adapter.removeEntries(recyclerViewModel -> {
                if (recyclerViewModel instanceof CommentModel) {
                    Comment entry = ((CommentModel) recyclerViewModel).getModel();
                    for (Comment cmt : commentList) {
                        if (cmt.id == entry.id) {
                            return true;
                        }
                    }
                }
                return false;
            });
            updateCommentsCount();
        }
    }

    /**
     * For each configured class, searches from position 0 and notifies only the first row found,
     * for a full rebind. A class with no row gives -1 and is skipped.
     */
    private void updateCommentsCount() {
        if (updateModelClass != null) {
            for (Class<?> modelClass : updateModelClass) {
                int index = adapter.indexOfClass(modelClass, 0);
                if (index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onReplyPressed(final Comment comment) {
        CommentPostData postData = createCommentPostData("", comment);
        postData.parent = comment;
        // The dialog is shown on the activity's support fragment manager, so this too needs the
        // context to be an AppCompatActivity.
        CommentReplyDialog.newInstance(postData, comment).show(((AppCompatActivity)context).getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onDeletePressed(Comment comment) {
        // The flattened list is taken before the delete call, so it reflects the comment as it was
        // before the manager acted on it.
        List<Comment> flatten = comment.flatten();
        if (commentsManager.delete(comment, createCommentPostData("", null))) {
            removeComment(comment, flatten);
            updateCommentsCount();
        }
    }

    /**
     * Removes every comment row whose id appears in flatten, then refreshes the count rows.
     */
    public void removeComment(Comment comment, List<Comment> flatten) {
        adapter.removeEntries(recyclerViewModel -> {
            if (recyclerViewModel instanceof CommentModel) {
                Comment entry = ((CommentModel) recyclerViewModel).getModel();
                for (Comment cmt : flatten) {
                    if (cmt.id == entry.id) {
                        return true;
                    }
                }
            }
            return false;
        });
        updateCommentsCount();
    }

    @Override
    public void onVotePressed(Comment model, int commentType, boolean upVote) {
        // The vote is sent without checking a result. Every row whose model is a Comment is then
        // notified with the BIND_VOTE payload, so only vote bindings refresh; with three comment
        // rows, three partial updates are posted whichever comment was voted.
        commentsManager.vote(model, commentType, upVote, itemId);
        List<RecyclerViewModel> recyclerViewModels = adapter.findAll(recyclerViewModel -> {
            Object commentModel = recyclerViewModel.getModel();
            return commentModel instanceof Comment;
        });

        for (RecyclerViewModel recyclerViewModel : recyclerViewModels) {
            // The position is looked up again for each model, and a model no longer in the adapter
            // gives -1 and is skipped.
            int idx = adapter.indexOf(recyclerViewModel);
            if (idx > -1) {
                adapter.notifyItemChanged(idx, CommentModel.BIND_VOTE);
            }
        }
    }

    @Override
    public void onAvatarPressed(Comment comment) {
        // When user profiles are not supported, the tap does nothing.
        if (UserProfileManager.isSupported()) {
            Intent intent = CommonUtilities.generateUserProfileIntent(context, comment.authorNetworkID, comment.authorNetwork, comment.displayName);
            context.startActivity(intent);
        }
    }

    @Override
    public void onExpandPressed(Comment comment) {
        BottomSheetDialogFragment bottomSheetDialogFragment = CommentBottomSheetFragment.newInstance(comment);
        bottomSheetDialogFragment.show(fragmentManager, SoapboxBottomSheetFragment.class.getCanonicalName());
    }
}
