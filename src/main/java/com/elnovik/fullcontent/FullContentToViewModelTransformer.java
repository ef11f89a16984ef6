package com.elnovik.fullcontent;

import android.content.Context;

import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an article's full-content blocks into rows: one row per text, image or video block, in
 * order. Ad blocks get no row here; FullContentAdConsumer puts the ads at their places, which works
 * only because every other block maps to exactly one row.
 */
public class FullContentToViewModelTransformer {

    private final Context context;

    public FullContentToViewModelTransformer(Context context, ImageLoader imageLoader) {
        this.context = context;
    }

    public List<RecyclerViewModel> transform(List<FullContentItem> items, RelatedItems item) {
        List<RecyclerViewModel> models = new ArrayList<>();
        for (FullContentItem contentItem : items) {
            switch (contentItem.getType()) {
                case FullContentItem.TYPE_TEXT:
                    models.add(createTextModel(contentItem.getContent()));
                    break;
                case FullContentItem.TYPE_IMAGE:
                    models.add(new ImageListModel(context, getImageUrl(contentItem.getContent())));
                    break;
                case FullContentItem.TYPE_VIDEO:
                    models.add(new FullContentVideoModel(context, contentItem.getContent()));
                    break;
                default:
                    break;
            }
        }
        return models;
    }

    private SimpleTextModel createTextModel(final String html) {
        SimpleTextModel textModel = new SimpleTextModel(context, new TextProvider() {
            @Override
            public CharSequence provide() {
                return html;
            }
        });
        textModel.setSidePadding(CommonUtilities.getSizeInDp(context, 16));
        textModel.setTopPadding(CommonUtilities.getSizeInDp(context, 8));
        textModel.supportsLink(true);
        return textModel;
    }

    /**
     * As for the item's own images, names with "http" are full URLs and other names are image names
     * on the static content host.
     */
    private static String getImageUrl(String source) {
        return source.contains("http") ? source : ImageLoader.getImageUrl(source);
    }
}
