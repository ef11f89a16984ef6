package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user's profile, filled by Gson from the "details" object of the profile response.
 */
public class UserProfile implements Parcelable {
    public List<Badge> badges;
    public String tagline;
    // The reputation shown on the profile.
    public int totalPoints;

    public UserProfile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by UserProfile(Parcel). A null list comes back as null.
        dest.writeTypedList(this.badges);
        dest.writeString(this.tagline);
        dest.writeInt(this.totalPoints);
    }

    protected UserProfile(Parcel in) {
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        this.tagline = in.readString();
        this.totalPoints = in.readInt();
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
