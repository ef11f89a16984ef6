package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The article's preview text, shown under the header when the item has no full content.
 */
public class SimplePreviewTextModel extends RecyclerViewModel<TextProvider, SimplePreviewTextModel.ViewHolder> {

    public SimplePreviewTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CharSequence text = model.provide();
        // No preview text leaves no empty row behind.
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(text);
        }
    }

    @Override
    public int getItemType() {
        return 9102;
    }

    /**
     * The item view itself must be a TextView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
