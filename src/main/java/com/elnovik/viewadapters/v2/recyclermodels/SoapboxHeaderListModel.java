/*
 * Binds the header row of a soapbox entry: its title, its author avatar and a metadata line. It
 * also sets an expand control that reports back through the optional listener. The constructor
 * takes the soapbox manager, a CommentsManager and a BindingHelper built from the
 * ManagersProvider, and the helper formats the metadata and handles avatar taps.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.BindingHelper;

public class SoapboxHeaderListModel extends RecyclerViewModel<SoapboxEntry, SoapboxHeaderListModel.ViewHolder> {

    protected final ImageLoader imageLoader;
    @Nullable
    protected final SoapboxActionListener listener;
    protected SoapboxManager soapboxManager;
    protected final CommentsManager commentsManager;
    protected final BindingHelper bindingHelper;

    /**
     * Builds a fresh BindingHelper for each model instead of sharing one.
     */
    public SoapboxHeaderListModel(Context context, SoapboxEntry model, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, model);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.soapboxManager = managersProvider.getSoapboxManager();
        this.commentsManager = CommentsManager.getInstance(context);
        this.bindingHelper = new BindingHelper(managersProvider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // title, expand, avatar and typeIcon may be absent from the layout and are null-checked.
        // metadata is used without a check, so the layout must contain it.
        if (holder.title != null) {
            holder.title.setText(model.getTitle());
        }

        if (model.postTime == 0 /* we don't have enough data to display metadata*/) {
            holder.metadata.setVisibility(View.GONE);
        } else {
            // Set visible again because a recycled holder may have been hidden by an entry with
            // postTime 0.
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(bindingHelper.getSoapboxMetadata(model, holder.metadata.getContext()));
            // LinkMovementMethod makes link spans in the metadata text respond to taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The row itself is disabled, so only the inner controls such as expand and avatar are
        // meant for interaction.
        holder.itemView.setEnabled(false);

        if (holder.expand != null) {
            holder.expand.setOnClickListener(v -> {
                // listener is nullable and is checked at click time, so a header without a
                // listener shows expand but does nothing on tap.
                if (listener != null) {
                    listener.onSoapboxEntryActionExpand(model);
                }
            });
        }

        if (holder.avatar != null) {
            imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);
            holder.avatar.setOnClickListener(view -> bindingHelper.handleAvatarClick(view.getContext(), model));
        }

        if (holder.typeIcon != null) {
            // Hidden on every bind, so headers never show the type icon.
            holder.typeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        return 9117;
    }

    @Override
    public long getItemId() {
        // The entry's ID doubles as the adapter item ID.
        return model.getID();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public ImageView avatar;
        public TextView title;
        public ImageView expand;
        public ImageView typeIcon;
        public TextView metadata;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.container);
            avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            title = (TextView) itemView.findViewById(R.id.text_title);
            expand = (ImageView) itemView.findViewById(R.id.action_expand);
            typeIcon = (ImageView) itemView.findViewById(R.id.image_type);
            metadata = (TextView) itemView.findViewById(R.id.text_metadata);
        }
    }
}
