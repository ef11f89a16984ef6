/*
 * Base for RecyclerView rows that display one soapbox entry, holding its SoapboxViewModel and a
 * BindingHelper built from the managers provider. A full bind fills the title, metadata, avatar,
 * type icon, main photo, mailbox label, vote and comment actions and an extras line, null-checking
 * most optional views and delegating text, icons and clicks to BindingHelper, ImageLoader and the
 * optional action listener. A partial bind carrying PAYLOAD_REBIND first refetches the view model
 * from DataManager, then runs the full bind again. The options, detailed-view and mailbox flags
 * are read during bind, so they take effect only when set before the row is bound.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.data.DataManager;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the concrete entry type and S the view holder the subclass uses; the bound data is a
 * SoapboxViewModel wrapping the entry.
 */
public abstract class BaseSoapboxListModel<T extends SoapboxEntry, S extends BaseSoapboxViewHolder> extends RecyclerViewModel<SoapboxViewModel<T>, S> {
    @Nullable
    protected final SoapboxActionListener listener;
    protected final CommentsManager commentsManager;
    protected final ImageLoader imageLoader;
    protected BindingHelper bindingHelper;

    /**
     * Payload value asking for the model to be reloaded and the row bound again in full.
     */
    public static final int PAYLOAD_REBIND = 1;

    protected SoapboxManager soapboxManager;
    /**
     * Gates the options binding and the vote and comment actions; it starts true in the
     * constructor and is changed through showActions(boolean).
     */
    protected boolean showOptions;
    protected boolean isDetailedView;
    protected boolean showMailbox;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position, List<Object> payloads) {
        super.onBindViewHolder(vh, position, payloads);
        if (payloads != null) {
            // Each matching payload triggers a refetch and a full rebind, so duplicate
            // PAYLOAD_REBIND entries repeat the work; non-Integer payloads and other values are
            // ignored.
            for (int i = 0; i < payloads.size(); i++) {
                Object payload = payloads.get(i);
                if(payload instanceof Integer) {
                    int value = ((Integer) payload).intValue();
                    if (PAYLOAD_REBIND == value) {
                        doRebind();
                        // The unchecked cast assumes the adapter passes the holder type this model
                        // was created for.
                        onBindViewHolder((S) vh, position);
                    }
                }
            }
        }
    }

    /**
     * Looks the entry up again by type, mailbox and item id; if the lookup returns null, the
     * current model is kept and the rebind redraws the existing data.
     */
    public void doRebind() {
        SoapboxViewModel newModel = DataManager.getInstance().getSoapboxViewModel(model.entry.getType(),
                model.entry.mailbox, model.getItemId());
        if(newModel != null) {
            model = newModel;
        }
    }

    @Override
    public long getItemId() {
        // The stable item id is the entry's own ID, the same key doRebind uses to refetch.
        return model.entry.getID();
    }

    @Override
    public abstract int getItemType();

    public BaseSoapboxListModel(Context context, SoapboxViewModel<T> soapboxViewModel, @Nullable SoapboxActionListener listener, ManagersProvider managersProvider, ImageLoader imageLoader) {
        super(context, soapboxViewModel);
        this.listener = listener;
        this.imageLoader = imageLoader;
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(context);
        showOptions = true;
        bindingHelper = new BindingHelper(managersProvider);
    }

    @Override
    public void onBindViewHolder(final S holder, int position) {
        // The title for the soapbox entry.
        if (holder.title != null)
            holder.title.setText(model.entry.getTitle());

        // The metadata for the soap box entry.
        if (model.entry.postTime != 0) {
            // A post time of zero hides the metadata line; metadata is used without a null check
            // in both branches, so every layout must provide it.
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(bindingHelper.getSoapboxMetadata(model.entry, holder.metadata.getContext()));
            // LinkMovementMethod makes clickable spans in the generated metadata respond to taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }

        // The avatar image.
        if (holder.avatar != null) {
            imageLoader.loadUserAvatar(holder.avatar, model.entry.authorNetwork, model.entry.authorNetworkID);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindingHelper.handleAvatarClick(view.getContext(), model.entry);
                }
            });
        }

        // Row click handler
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the row still gets a click handler, but tapping it does
                // nothing.
                if (listener != null)
                    listener.onSoapboxEntryPressed(model.entry);
            }
        });

        // The expand button appears only when a listener can receive the expand action; otherwise
        // it is set to GONE so a recycled row cannot keep it visible.
        if (listener != null) {
            // The expand button to show a popup containing options for this soap box entry.
            if (holder.expand != null) {
                holder.expand.setVisibility(View.VISIBLE);
                holder.expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSoapboxEntryActionExpand(model.entry);
                    }
                });
            }
        } else if (holder.expand != null) {
            holder.expand.setVisibility(View.GONE);
        }

        // The mailbox label.
        if (holder.mailbox != null) {
            // Shown only when the entry has a non-empty mailbox and the caller enabled mailbox
            // display; otherwise the label is GONE.
            if (!TextUtils.isEmpty(model.entry.mailbox) && showMailbox) {
                holder.mailbox.setText(model.entry.mailbox);
                holder.mailbox.setVisibility(View.VISIBLE);
            } else {
                holder.mailbox.setVisibility(View.GONE);
            }
        }
        // Both hideActions and showActions touch the vote, comment and divider views without null
        // checks, so layouts must contain them.
        if (showOptions) {
            bindingHelper.bindSoapboxOptions(holder, model, listener);
            showActions(holder);
        } else {
            hideActions(holder);
        }

        // The main image if this soap box entry has an attached picture.
        if (holder.image != null) {
            Photo p = model.entry.getMainPhoto();
            if (p != null) {
                holder.image.setVisibility(View.VISIBLE);
                // SOURCE disk caching keeps the original downloaded image rather than resized
                // copies.
                Glide.with(context)
                        .load(p.getUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        if (holder.typeIcon != null) {
            // The icon and its tint are both chosen from the entry type, and the tint resource is
            // resolved to a color through the context.
            holder.typeIcon.setImageResource(bindingHelper.getSoapboxImageSourceId(model.entry.getType()));
            int colorRes = bindingHelper.getSoapboxTintColor(model.entry.getType());
            UIUtils.tintImageView(holder.typeIcon,
                    ContextCompat.getColor(context, colorRes));
        }

        if (holder.customQuestionAction != null) {
            // The question-specific action is always hidden by this base bind.
            holder.customQuestionAction.setVisibility(View.GONE);
        }

        if (holder.extrasCount != null) {
            ArrayList<String> extras = new ArrayList<>();
            // The base hook adds nothing, so unless a subclass appends items the label gets
            // whatever concatWithDivider returns for an empty list.
            appendExtras(extras);
            holder.extrasCount.setText(UIUtils.concatWithDivider(extras));
        }
    }

    /**
     * Hook for subclasses to add short strings, which are joined with a divider into the extras
     * label.
     */
    protected void appendExtras(ArrayList<String> extras) {

    }

    protected void hideActions(BaseSoapboxViewHolder holder) {
        holder.upVote.setVisibility(View.GONE);
        holder.downVote.setVisibility(View.GONE);
        holder.voteCount.setVisibility(View.GONE);
        holder.comments.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
    }

    protected void showActions(BaseSoapboxViewHolder holder) {
        holder.upVote.setVisibility(View.VISIBLE);
        holder.downVote.setVisibility(View.VISIBLE);
        holder.voteCount.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        // In the detailed view comments are always shown; outside it they are hidden only for
        // question entries.
        if (isDetailedView)
            holder.comments.setVisibility(View.VISIBLE);
        else if (model.entry.getType() == SoapboxEntry.TYPE_QUESTION)
            // Questions hide the comments action outside the detailed view.
            holder.comments.setVisibility(View.GONE);
        else
            holder.comments.setVisibility(View.VISIBLE);
    }

    public void setDetailedView(boolean detailedView) {
        isDetailedView = detailedView;
    }

    public void showMailbox(boolean showMailbox) {
        this.showMailbox = showMailbox;
    }

    public void showActions(boolean showActions) {
        showOptions = showActions;
    }
}
