package com.elnovik.model;

/**
 * A tag voted on an article, filled by Gson from an item's "tags" list.
 */
public class Tag {
    public String name;
    // How many users gave the item this tag.
    public int count;
    public long itemId;

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getItemId() {
        return itemId;
    }
}
