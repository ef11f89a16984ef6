package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.fullcontent.FullContentItem;

import java.util.List;

/**
 * Per-article data. The stored part is the user's read and read-later flags and tag vote per
 * locale; previewText comes from get_item.json and fullContentItems from the item's HTML, and
 * neither is stored. The parcel carries every field but fullContentItems.
 */
@DatabaseTable(tableName = "ItemMetadata")
public class ItemMetadata implements Parcelable {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long itemId;

    @DatabaseField
    public long clusterID;

    @DatabaseField
    private boolean isRead;

    @DatabaseField
    private boolean isReadLater;

    @DatabaseField
    public String locale;

    // Name of the tag the user voted for this item, or null.
    @DatabaseField
    public String activeTag;

    public String previewText;

    public transient List<FullContentItem> fullContentItems;

    public ItemMetadata() {
    }

    public long getItemId() {
        return itemId;
    }

    public long getClusterID() {
        return clusterID;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public void setActiveTag(String activeTag) {
        this.activeTag = activeTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by ItemMetadata(Parcel).
        dest.writeInt(this.id);
        dest.writeLong(this.itemId);
        dest.writeLong(this.clusterID);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReadLater ? (byte) 1 : (byte) 0);
        dest.writeString(this.locale);
        dest.writeString(this.activeTag);
        dest.writeString(this.previewText);
    }

    protected ItemMetadata(Parcel in) {
        this.id = in.readInt();
        this.itemId = in.readLong();
        this.clusterID = in.readLong();
        this.isRead = in.readByte() != 0;
        this.isReadLater = in.readByte() != 0;
        this.locale = in.readString();
        this.activeTag = in.readString();
        this.previewText = in.readString();
    }

    public static final Parcelable.Creator<ItemMetadata> CREATOR = new Parcelable.Creator<ItemMetadata>() {
        @Override
        public ItemMetadata createFromParcel(Parcel source) {
            return new ItemMetadata(source);
        }

        @Override
        public ItemMetadata[] newArray(int size) {
            return new ItemMetadata[size];
        }
    };
}
