/*
 * Stores one image name per row, linked to its RelatedItems by a foreign key. setRelatedItem sets
 * that link, which places the row in its item's image collection.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One image name of a stored related item (column relatedItems_id).
 */
@DatabaseTable(tableName = "Images")
public class Images {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String image;

    @DatabaseField(foreign = true)
    private RelatedItems relatedItems;

    public Images() {
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRelatedItem(RelatedItems relatedItem) {
        this.relatedItems = relatedItem;
    }
}
