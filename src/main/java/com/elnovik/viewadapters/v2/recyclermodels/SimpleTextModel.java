/*
 * Binds one piece of provided text to a RecyclerView item whose root view is itself a TextView.
 * The setters only store colours, padding, text size and link support. onBindViewHolder applies
 * them on every bind, then parses the text as HTML, or hides the view when the text is empty.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elnovik.utilities.CommonUtilities;

public class SimpleTextModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {

    /**
     * -1 means no background colour is set, and the view's background is cleared.
     */
    @ColorRes
    private int backgroundColor = -1;
    private int paddingTop = 0;
    private int paddingSides = 0;
    private int paddingBottom = 0;
    private float textSize = -1;
    private boolean supportsLinks;

    /**
     * 0, the default, means no colour, and the TextView keeps its current colour, which on a
     * recycled view may come from an earlier bind.
     */
    @ColorRes
    private int textColor;

    public SimpleTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (textColor != 0) {
            holder.textView.setTextColor(ContextCompat.getColor(context, textColor));
        }

        if (backgroundColor != -1) {
            holder.textView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        } else {
            // Cleared explicitly so that a recycled view does not keep a background from another
            // model.
            holder.textView.setBackground(null);
        }

        // Values are in pixels, and paddingSides is used for both left and right. This is applied
        // on every bind, so the default zeros reset padding left over on a recycled view.
        holder.textView.setPadding(paddingSides, paddingTop, paddingSides, paddingBottom);

        if (textSize != -1) {
            // Interpreted as sp: a size of 14f gives 14sp. At -1 the current size is kept.
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        CharSequence text = model.provide();
        // Null or empty text hides the item. The other branch sets VISIBLE again because a
        // recycled holder may still be GONE.
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            // The mask is set before setText because TextView applies auto-linking when text is
            // set. A mask of 0 turns linking off on recycled views.
            if (supportsLinks)
                holder.textView.setAutoLinkMask(Linkify.WEB_URLS);
            else
                holder.textView.setAutoLinkMask(0);

            holder.textView.setVisibility(View.VISIBLE);
            // toString drops any spans from the provider, so only HTML markup in the text produces
            // styling.
            text = CommonUtilities.trim(Html.fromHtml(text.toString()));
            holder.textView.setText(text);
        }
    }

    @Override
    public int getItemType() {
        return 9000;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        // Both texts must be non-empty and equal, so two models with empty text never match.
        // isSameContent uses the same test, which means a text change counts as a different item
        // rather than changed content.
        return isSameModelAndViewType(otherModel) &&
                !TextUtils.isEmpty(model.provide()) && !TextUtils.isEmpty(((TextProvider) otherModel.getModel()).provide()) &&
                getModel().provide().equals(((TextProvider) otherModel.getModel()).provide());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        return isSameModelAndViewType(otherModel) &&
                !TextUtils.isEmpty(model.provide()) && !TextUtils.isEmpty(((TextProvider) otherModel.getModel()).provide()) &&
                getModel().provide().equals(((TextProvider) otherModel.getModel()).provide());
    }

    /**
     * A later setTopPadding, setBottomPadding or setSidePadding overrides one value. setPadding(8)
     * followed by setTopPadding(16) gives top 16 and 8 elsewhere, while the reverse order gives 8
     * everywhere.
     */
    public void setPadding(int padding) {
        paddingBottom = padding;
        paddingTop = padding;
        paddingSides = padding;
    }

    public void setTextColor(@ColorRes int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setBackgroundColor(@ColorRes int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTopPadding(int padding) {
        paddingTop = padding;
    }

    public void setBottomPadding(int padding) {
        paddingBottom = padding;
    }

    public void setSidePadding(int padding) {
        paddingSides = padding;
    }

    public void supportsLink(boolean support) {
        supportsLinks = support;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item view must itself be a TextView, or this cast throws.
            textView = (TextView) itemView;
        }
    }
}
