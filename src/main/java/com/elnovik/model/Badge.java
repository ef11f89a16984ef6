package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A user badge of one type (reader, superfan, commenter or editor), filled by Gson from the
 * profile's "badges" list or built locally as a placeholder.
 */
public class Badge implements Parcelable {
    // The type strings are the keys used for badge names in up_config.json.
    public static final String TYPE_READER = "reader";
    public static final String TYPE_SUPERFAN = "superfan";
    public static final String TYPE_COMMENTER = "commenter";
    public static final String TYPE_EDITOR = "editor";

    public String badgeType;
    // 0 means not owned; 1 to 3 are bronze, silver and gold.
    public int ownedLevel;
    // The app (subsystem) a reader or superfan badge belongs to.
    public String subsystem;
    public boolean dusty;
    // Points still missing to reach the next level, or to clean a dusty badge.
    public int totalPointsForNextLevel;

    public Badge() {
    }

    public boolean isSuperFan() {
        return TYPE_SUPERFAN.equals(badgeType);
    }

    /**
     * A badge without a subsystem belongs to "root".
     */
    public String getSubsystem() {
        return TextUtils.isEmpty(subsystem) ? "root" : subsystem;
    }

    /**
     * Higher owned levels weigh more, so they sort first.
     */
    public int getWeight() {
        return ownedLevel;
    }

    /**
     * Share of the way to the next level, from 0 to 1: the profile's points against those points
     * plus the points still missing. For example, 120 points with 40 missing gives 0.75.
     */
    public float getProgress(UserProfile userProfile) {
        int points = userProfile != null ? userProfile.totalPoints : 0;
        int needed = points + totalPointsForNextLevel;
        if (needed <= 0) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (float) points / (float) needed));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by Badge(Parcel).
        dest.writeString(this.badgeType);
        dest.writeInt(this.ownedLevel);
        dest.writeString(this.subsystem);
        dest.writeByte(this.dusty ? (byte) 1 : (byte) 0);
        dest.writeInt(this.totalPointsForNextLevel);
    }

    protected Badge(Parcel in) {
        this.badgeType = in.readString();
        this.ownedLevel = in.readInt();
        this.subsystem = in.readString();
        this.dusty = in.readByte() != 0;
        this.totalPointsForNextLevel = in.readInt();
    }

    public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel source) {
            return new Badge(source);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
