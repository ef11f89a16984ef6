/*
 * Holds the Open Graph metadata of a linked page, filled by Gson from the property names in the
 * annotations. It can be passed through a Parcel. It also has helpers that pick a larger YouTube
 * thumbnail, check that the link is usable and recognise YouTube as the site.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class OpenGraphModel implements Parcelable {
    private static final String SITE_NAME_YOUTUBE = "YouTube";

    /**
     * Gson reads each field by the property string in its annotation, not by the Java field name.
     * Renaming a field is harmless, but changing a key string changes what gets parsed.
     */
    @SerializedName("og:title")
    public String title;
    @SerializedName("og:type")
    public String type;
    @SerializedName("og:image")
    public String image;
    @SerializedName("og:url")
    public String url;
    @SerializedName("og:description")
    public String description;
    @SerializedName("og:site_name")
    public String siteName;
    @SerializedName("video:duration")
    public long videoDuration;
    @SerializedName("video:author")
    public String videoAuthor;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel has no field names, so the read order in the Parcel constructor must match this
     * write order exactly. A new field goes at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeString(this.image);
        dest.writeString(this.url);
        dest.writeString(this.description);
        dest.writeString(this.siteName);
        dest.writeLong(this.videoDuration);
        dest.writeString(this.videoAuthor);
    }

    public OpenGraphModel() {
    }

    protected OpenGraphModel(Parcel in) {
        this.title = in.readString();
        this.type = in.readString();
        this.image = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.siteName = in.readString();
        this.videoDuration = in.readLong();
        this.videoAuthor = in.readString();
    }

    public static final Parcelable.Creator<OpenGraphModel> CREATOR = new Parcelable.Creator<OpenGraphModel>() {
        @Override
        public OpenGraphModel createFromParcel(Parcel source) {
            return new OpenGraphModel(source);
        }

        @Override
        public OpenGraphModel[] newArray(int size) {
            return new OpenGraphModel[size];
        }
    };

    /**
     * For an i.ytimg.com thumbnail ending in "/default.jpg", the method swaps in "/hqdefault.jpg";
     * for example ".../vi/x/default.jpg" becomes ".../vi/x/hqdefault.jpg". A null image throws
     * inside the try, the catch swallows it, and the method returns null.
     */
    public String getImageUrl() {
        try {
            if (image.contains("i.ytimg.com") && image.endsWith("/default.jpg")) {
                return image.replace("/default.jpg", "/hqdefault.jpg");
            }
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Both the title and the url must be non-null and non-empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
    }

    /**
     * The site name is compared to "YouTube" ignoring case, and a null siteName gives false.
     */
    public boolean isYouTube() {
        return SITE_NAME_YOUTUBE.equalsIgnoreCase(siteName);
    }
}
