package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

/**
 * The header above an article's comments, such as "5 comments". Its text is computed at bind time.
 */
public class BottomItemViewHeaderModel extends SimpleTextModel {

    public BottomItemViewHeaderModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return 9101;
    }
}
