/*
 * Binds a two-part row from the RelatedItems passed in: the item's associated source, which is
 * hidden when empty, and a fixed read-on-web link whose clicks go to the options listener. The
 * ViewHolder builds both text views in code and appends them to the LinearLayout item view, so
 * binding only sets text, visibility and the listener. Rows are matched for diffing by item id
 * alone.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.ArticleOptionsListener;

/**
 * The row under the article's text: where the article comes from and a link that opens the
 * original article on the web.
 */
public class ItemMetadataModel extends RecyclerViewModel<OptionalModelProvider<ItemMetadata>, ItemMetadataModel.ViewHolder> {

    private final RelatedItems item;
    private final ArticleOptionsListener optionsListener;

    public ItemMetadataModel(Context context, RelatedItems item, ArticleOptionsListener optionsListener,
                             OptionalModelProvider<ItemMetadata> model) {
        super(context, model);
        this.item = item;
        this.optionsListener = optionsListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Visibility is set both ways because a recycled holder may still show the previous item's
        // source.
        if (TextUtils.isEmpty(item.associatedSource)) {
            holder.source.setVisibility(View.GONE);
        } else {
            holder.source.setVisibility(View.VISIBLE);
            holder.source.setText(item.associatedSource);
        }
        // Set on every bind, because a recycled holder may carry another row's listener.
        holder.readOnWeb.setOnClickListener(optionsListener);
    }

    @Override
    public int getItemType() {
        return 9103;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Two rows for the same itemID count as the same row, whatever else differs.
        return other instanceof ItemMetadataModel && ((ItemMetadataModel) other).item.itemID == item.itemID;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        // Content is judged by the item id too, so a row for the same item always counts as
        // unchanged, even if its source text changed.
        return isSameItem(other);
    }

    /**
     * The item view must be a LinearLayout; the source and the link are added to it here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView source;
        public TextView readOnWeb;

        public ViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            // An item view that is not a LinearLayout makes this cast throw.
            LinearLayout root = (LinearLayout) itemView;
            // 8 dp converted to pixels, used as the gap above the source.
            int padding = CommonUtilities.getSizeInDp(context, 8);

            source = new TextView(context);
            source.setTextColor(ContextCompat.getColor(context, R.color.metadata_text_color));
            source.setPadding(0, padding, 0, 0);
            root.addView(source, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            readOnWeb = new TextView(context);
            // The id lets the options listener tell this link from the other options.
            readOnWeb.setId(R.id.imageViewWebviewIcon);
            readOnWeb.setText(R.string.read_on_web);
            readOnWeb.setTextColor(ContextCompat.getColor(context, R.color.read_more));
            readOnWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            readOnWeb.setGravity(Gravity.CENTER_VERTICAL);
            // Keeps the link at least 48 dp tall, however short its text.
            readOnWeb.setMinHeight(CommonUtilities.getSizeInDp(context, 48));
            root.addView(readOnWeb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
