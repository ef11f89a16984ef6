/*
 * Wraps one Comment as a RecyclerView row: the full bind fills the text, avatar, vote arrows,
 * reply and expand controls and indent, while a bind carrying the BIND_VOTE payload refreshes only
 * the vote count and arrow tint. Vote state comes from CommentsManager metadata, looked up by the
 * row's type and the comment id. User actions are forwarded to the CommentViewActionListener.
 * Calling animateBackground() before the next full bind makes that bind flash the row once.
 * isSameItem and isSameContent let the list diff match rows by comment id and detect body changes.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.List;

public class CommentModel extends RecyclerViewModel<Comment, CommentModel.CommentViewHolder> {

    /**
     * Payload passed with a change notification so that the partial bind refreshes votes without
     * rebinding the whole row.
     */
    public static final Integer BIND_VOTE = 1;

    private final CommentsManager commentsManager;
    private final ImageLoader imageLoader;
    private final CommentViewActionListener listener;
    /**
     * One-shot flag: animateBackground() sets it, and the next full bind reads and clears it.
     */
    private boolean animateBackground;

    /**
     * Key passed to CommentsManager.getMetadata and to onVotePressed together with the comment.
     */
    private int type;

    public CommentModel(Context context, Comment model, CommentViewActionListener listener, ImageLoader imageLoader, int type) {
        super(context, model);
        commentsManager = CommentsManager.getInstance(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.type = type;
        // Night mode is read only here, so a row keeps the fade target chosen at construction even
        // if the mode changes later.
        isDarkMode = UIUtils.getNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);

        // Payloads other than BIND_VOTE are ignored here; each BIND_VOTE in the list triggers one
        // more re-tint.
        for (Object payload : payloads) {
            if (payload instanceof Integer && payload == BIND_VOTE) {
                CommentMetadata metadata = commentsManager.getMetadata(type, model.id);
                bindVotes((CommentViewHolder) holder, metadata);
            }
        }
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        holder.metadata.setText(CommonUtilities.getCommentMetadataText(model, context));
        holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());

        holder.comment.setText(model.getBody());

        // true marks an upvote and false a downvote; the arrows change colour only when the row is
        // bound again.
        holder.upVote.setOnClickListener(v -> listener.onVotePressed(model, type, true));
        holder.downVote.setOnClickListener(v -> listener.onVotePressed(model, type, false));


        CommentMetadata metadata = commentsManager.getMetadata(type, model.getId());
        bindVotes(holder, metadata);

        holder.reply.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyPressed(model);
            }
        });


        // Comments owned by the user on any network can't be voted on or replied to; the enabled
        // state is set on every bind because recycled holders may carry the previous row's state.
        boolean disableVoting = CommentsManager.isCommentOwnerOfAnyNetwork(model);
        holder.upVote.setEnabled(!disableVoting);
        holder.downVote.setEnabled(!disableVoting);
        holder.reply.setEnabled(!disableVoting);


        holder.upVote.setEnabled(!disableVoting);
        holder.downVote.setEnabled(!disableVoting);
        holder.reply.setEnabled(!disableVoting);

        imageLoader.loadAvatar(holder.avatar, model, true);
        holder.avatar.setOnClickListener(view -> {

            // When profiles are unsupported, an avatar click does nothing; otherwise only authors
            // with a reader badge open a profile screen, and others get a dialog saying there is
            // no profile.
            if(UserProfileManager.isSupported()) {
                boolean hasProfile = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);
                if (hasProfile) {
                    Intent intent = CommonUtilities.generateUserProfileIntent(context, model);
                    context.startActivity(intent);
                } else {
                    new AlertDialog.Builder(context)
                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(R.string.no_profile)
                            .show();
                }
            }
        });



        // Replies get a wider start margin (42 against 8) so they sit indented; both branches set
        // it because holders are recycled.
        if (model.isReply()) {
            UIUtils.setStartMargin(context, holder.container, 42);
        } else {
            UIUtils.setStartMargin(context, holder.container, 8);
        }

        // The expand view is checked for null, so layouts without R.id.action_expand still bind.
        if (holder.expand != null) {
            holder.expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExpandPressed(model);
                    }
                }
            });
        }

        // Clearing the flag first means only the next full bind animates, and later rebinds of the
        // same model don't repeat the flash.
        if (animateBackground) {
            animateBackground = false;
            final int fromColor = ContextCompat.getColor(context, R.color.light_blue);
            // In night mode the fade ends transparent rather than white, so the dark background
            // shows through.
            final int toColor = isDarkMode ? ContextCompat.getColor(context, R.color.transparent) : ContextCompat.getColor(context, R.color.white);

            UIUtils.animateListItemForeground(context, holder, fromColor, toColor);
        }
    }

    /**
     * Confirms deletion; only the positive button reaches the listener, and cancel just closes the
     * dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            if (listener != null) {
                listener.onDeletePressed(model);
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Three-way dialog: report and block reach the listener as separate calls, and cancel only
     * dismisses.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_or_report);
        builder.setMessage(R.string.report_abuse_body);
        builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.report, (dialog, which) -> {
            if (listener != null) {
                listener.onReportPressed(model);
            }
        });
        builder.setNegativeButton(R.string.block, (dialog, which) -> {
            listener.onBlockPressed(model);
        });
        builder.show();
    }

    @Override
    public int getItemType() {
        return 20;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Rows match when both wrap comments with the same id, so a comment whose body was edited
        // keeps its row and is only rebound.
        if (!isSameModelClass(other)) {
            return false;
        }
        Comment otherModel = (Comment) other.getModel();
        return getModel().getId() == otherModel.getId();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // Only the body is compared, so a change in vote counts alone does not mark the content as
        // changed; votes are refreshed through the BIND_VOTE partial bind instead.
        if (!isSameModelClass(other)) {
            return false;
        }
        Comment otherModel = (Comment) other.getModel();
        return getModel().getBody().equals(otherModel.getBody());
    }

    /**
     * The count shows upvotes minus downvotes, e.g. 7 up and 3 down shows 4. It goes negative when
     * downvotes outnumber upvotes. Without metadata, or when it marks neither vote, both arrows
     * take the default color. Returns the default color.
     */
    public int bindVotes(CommentViewHolder holder, CommentMetadata metadata) {
        int colorVoteDefault = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);
        int colorDownVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        int colorUpVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);

        // The count comes from the model's totals; the metadata only decides the arrow tint.
        holder.voteCount.setText(String.valueOf(model.upVotes - model.downVotes));
        // Upvote is checked first, so metadata reporting both states shows as upvoted.
        if (metadata != null && metadata.isUpVoted()) {
            UIUtils.tintImageView(holder.downVote, colorVoteDefault);
            UIUtils.tintImageView(holder.upVote, colorUpVoteChecked);
        } else if (metadata != null && metadata.isDownVoted()) {
            UIUtils.tintImageView(holder.upVote, colorVoteDefault);
            UIUtils.tintImageView(holder.downVote, colorDownVoteChecked);
        } else {
            UIUtils.tintImageView(holder.upVote, colorVoteDefault);
            UIUtils.tintImageView(holder.downVote, colorVoteDefault);
        }
        return colorVoteDefault;
    }

    @Override
    public long getItemId() {
        // The stable id is the comment id, the same key isSameItem matches on.
        return model.getId();
    }

    public void animateBackground() {
        this.animateBackground = true;
    }

    private boolean isDarkMode;

    /**
     * Holds the row's views, looked up once for each inflated layout.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView metadata;
        public TextView comment;
        public ImageView upVote;
        public ImageView downVote;
        public TextView voteCount;
        public TextView reply;
        public ImageView expand;

        public ViewGroup container;

        public CommentViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            metadata = (TextView) v.findViewById(R.id.metadata);
            comment = (TextView) v.findViewById(R.id.text_comment);
            upVote = (ImageView) v.findViewById(R.id.action_upvote);
            downVote = (ImageView) v.findViewById(R.id.action_down_vote);
            voteCount = (TextView) v.findViewById(R.id.action_vote_count);
            reply = (TextView) v.findViewById(R.id.reply);
            // expand is null when the layout has no such view, and the bind allows for that.
            expand = (ImageView) v.findViewById(R.id.action_expand);

            container = (ViewGroup) v.findViewById(R.id.container);
        }
    }
}
