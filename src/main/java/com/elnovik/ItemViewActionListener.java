package com.elnovik;

import com.elnovik.model.RelatedItems;

/**
 * Implemented by the screen that pages through articles (ItemViewActivity).
 */
public interface ItemViewActionListener {

    /**
     * The index of the page the user is on.
     */
    int currentPagerIndex();

    /**
     * The user asked to read the article on its source's web site.
     */
    void onReadOnWeb(RelatedItems item);
}
