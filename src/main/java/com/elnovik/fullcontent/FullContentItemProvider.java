package com.elnovik.fullcontent;

import java.util.List;

/**
 * Turns an article's HTML into its blocks of content.
 */
public interface FullContentItemProvider {

    List<FullContentItem> provideItems(String html);
}
