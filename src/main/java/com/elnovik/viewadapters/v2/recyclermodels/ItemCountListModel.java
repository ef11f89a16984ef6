package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

/**
 * A text row that counts the items under it, such as "3 answers".
 */
public class ItemCountListModel extends SimpleTextModel {

    public ItemCountListModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return 9116;
    }
}
