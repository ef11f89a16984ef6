package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies the text of a text row when it is bound, so the text can change between binds.
 */
public interface TextProvider {
    CharSequence provide();
}
