/*
 * Binds a placeholder row from EmptyViewData: a title, an optional HTML subtitle, an optional
 * drawable above the title, and an optional text colour that also tints that drawable. A zero
 * drawablesRes or color, or an empty subtitle, leaves that part as the layout has it. Two such
 * rows count as the same item only when both have equal, non-empty titles.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;

public class EmptyViewModel extends RecyclerViewModel<EmptyViewData, EmptyViewModel.ViewHolder> {

    public EmptyViewModel(Context context, EmptyViewData model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        holder.title.setText(model.title);
        if (!TextUtils.isEmpty(model.subtitle)) {
            holder.subtitle.setText(UIUtils.fromHtml(model.subtitle));
        }


        // A zero resource id means no image; otherwise the image is placed above the title with 32
        // of padding, sized through getSizeInDp.
        if (model.drawablesRes != 0) {
            Drawable emptyDrawable = ContextCompat.getDrawable(context, model.drawablesRes);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, emptyDrawable, null, null);
            holder.title.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(context, 32));
        }


        // Colour 0 keeps the layout colours; tintDrawables runs after the drawable is set, so the
        // image above the title takes the same colour.
        if(model.color != 0) {
            holder.title.setTextColor(model.color);
            holder.subtitle.setTextColor(model.color);
            UIUtils.tintDrawables(holder.title, model.color);
        }
    }

    @Override
    public int getItemType() {
        return 9115;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        EmptyViewData otherModel = (EmptyViewData) other.getModel();
        // Empty or missing titles never match, not even each other, so such rows are treated as
        // different items.
        return !TextUtils.isEmpty(model.title) && !TextUtils.isEmpty(otherModel.title) ? getModel().title.equals(otherModel.title) : false;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) {
            return false;
        }
        // Content is judged by title alone, so a changed subtitle, image or colour under the same
        // title is not reported as a change.
        return isSameItem(other);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text_empty_title);
            subtitle = (TextView) itemView.findViewById(R.id.text_empty_subtitle);
        }
    }
}
