/*
 * Binds a text post into a recycler row. The base class handles the shared fields, and this class
 * adds a body preview cut to a read-more span, shown only when preview text exists. create trims
 * the entry's text fields in place before the model is built, and no extra metadata is added.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class SoapboxPostListModel extends BaseSoapboxListModel<SoapboxPost, SoapboxPostListModel.PostViewHolder> {

    public SoapboxPostListModel(Context context, SoapboxViewModel<SoapboxPost> viewModel, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, viewModel, listener, managersProvider, imageLoader);
    }

    @Override
    public int getItemType() {
        return 9112;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        return isSameModelAndViewType(other) &&
               (model.entry.getID() == other.getItemId());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // Only delegates, so content equality is whatever the base class decides.
        return super.isSameContent(other);
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Visibility is decided by the raw previewText field, but the text shown comes from the
        // entry's getPreviewText() passed through trimToReadMore.
        if (!TextUtils.isEmpty(model.entry.previewText)) {
            holder.body.setText(getPreviewText());
            holder.body.setVisibility(View.VISIBLE);
        } else {
            holder.body.setVisibility(View.GONE);
        }
    }

    @Override
    protected void appendExtras(ArrayList<String> metadataList) {

    }

    /**
     * Trims previewText, title and body in place on the entry, skipping null or empty ones.
     */
    public static SoapboxPostListModel create(BaseActivity activity, SoapboxViewModel<SoapboxPost> viewModel, SoapboxActionListener actionListener, ImageLoader imageLoader) {

        SoapboxPost entry = viewModel.entry;
        if (!TextUtils.isEmpty(entry.previewText)) {
            entry.previewText = entry.previewText.trim();
        }

        if (!TextUtils.isEmpty(entry.title)) {
            entry.title = entry.title.trim();
        }

        if (!TextUtils.isEmpty(entry.body)) {
            entry.body = entry.body.trim();
        }
        return new SoapboxPostListModel(activity, viewModel, activity.getManagerProvider(), actionListener, imageLoader);
    }

    private Spannable getPreviewText() {
        // Shortens the entry's preview into a spannable with a read-more ending.
        return UIUtils.trimToReadMore(model.entry.getPreviewText(), context);
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    public static class PostViewHolder extends BaseSoapboxViewHolder {

        public TextView body;

        public PostViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.text_body);
        }
    }
}
