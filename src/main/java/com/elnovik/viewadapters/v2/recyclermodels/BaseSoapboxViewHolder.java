/*
 * Holds references to every view a soapbox row may contain, looked up by id once when the holder
 * is created so binding code can use the fields directly. Concrete subclasses supply different
 * layouts, and findViewById returns null for any id a layout lacks, so optional fields must be
 * null-checked by the code that binds them.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;

/**
 * Abstract so each row type supplies its own subclass and layout; the fields form the union of
 * views that any soapbox row may have.
 */
public abstract class BaseSoapboxViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup container;
    public ImageView avatar;
    public TextView title;
    public ImageView expand;
    public TextView metadata;
    public TextView extrasCount;
    public TextView comments;
    public TextView voteCount;
    public ImageView upVote;
    public ImageView downVote;
    public TextView customQuestionAction;
    public View divider;
    public TextView mailbox;
    public ImageView image;
    public ImageView typeIcon;

    /**
     * Views of an embedded link-preview card, resolved the same way as the other fields and null
     * when the layout has no such card.
     */
    public CardView ogCard;
    public ViewGroup ogContainer;
    public TextView ogTitle;
    public TextView ogBody;
    public TextView ogSource;
    public ImageView ogCover;

    public BaseSoapboxViewHolder(View v) {
        super(v);
        // Each cast throws ClassCastException if the id belongs to a view of a different type in
        // the inflated layout.
        container = (ViewGroup) v.findViewById(R.id.container);
        avatar = (ImageView) v.findViewById(R.id.image_avatar);
        title = (TextView) v.findViewById(R.id.text_title);
        expand = (ImageView) v.findViewById(R.id.action_expand);
        metadata = (TextView) v.findViewById(R.id.text_metadata);
        extrasCount = (TextView) v.findViewById(R.id.text_extras_count);
        comments = (TextView) v.findViewById(R.id.action_comments);
        this.voteCount = (TextView) v.findViewById(R.id.action_vote_count);
        this.upVote = (ImageView) v.findViewById(R.id.action_up_vote);
        this.downVote = (ImageView) v.findViewById(R.id.action_down_vote);
        this.customQuestionAction = (TextView) v.findViewById(R.id.action_for_question);
        this.divider = v.findViewById(R.id.divider);
        this.mailbox = (TextView) v.findViewById(R.id.text_mailbox);
        this.image = (ImageView) v.findViewById(R.id.link_image);
        this.typeIcon = (ImageView) v.findViewById(R.id.image_type);
        this.ogCard = (CardView) v.findViewById(R.id.og_card);
        this.ogContainer = (ViewGroup) v.findViewById(R.id.og_container);
        this.ogTitle = (TextView) v.findViewById(R.id.og_title);
        this.ogBody = (TextView) v.findViewById(R.id.og_body);
        this.ogSource = (TextView) v.findViewById(R.id.og_source);
        this.ogCover = (ImageView) v.findViewById(R.id.og_cover);
    }
}
