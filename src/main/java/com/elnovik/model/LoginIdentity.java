/*
 * Carries a user's name, network, display name and server key. It compares identities by user name
 * and network only, so objects for the same account match in sets and maps even when their display
 * names or server keys differ. It is a Parcelable whose write and read orders must match.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user on a social network (or anonymous), as sent in follow lists and used for profiles.
 */
public class LoginIdentity implements Parcelable {
    public String userName;
    public String networkName;
    public String displayName;
    public String serverKey;

    public LoginIdentity() {
    }

    /**
     * serverKey stays null here; it is set by direct assignment or read from a parcel.
     */
    public LoginIdentity(String userName, String networkName, String displayName) {
        this.userName = userName;
        this.networkName = networkName;
        this.displayName = displayName;
    }

    /**
     * The same user on the same network is the same identity, whatever its display name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginIdentity)) return false;
        LoginIdentity that = (LoginIdentity) o;
        // A null field equals only null, so two identities with both fields null are equal.
        return (userName != null ? userName.equals(that.userName) : that.userName == null)
                && (networkName != null ? networkName.equals(that.networkName) : that.networkName == null);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counting as 0, so equal identities always
        // hash alike. For example, a null user name on a null network hashes to 31 * 0 + 0 = 0.
        int result = userName != null ? userName.hashCode() : 0;
        result = 31 * result + (networkName != null ? networkName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by LoginIdentity(Parcel).
        dest.writeString(this.userName);
        dest.writeString(this.networkName);
        dest.writeString(this.displayName);
        dest.writeString(this.serverKey);
    }

    protected LoginIdentity(Parcel in) {
        this.userName = in.readString();
        this.networkName = in.readString();
        this.displayName = in.readString();
        this.serverKey = in.readString();
    }

    public static final Parcelable.Creator<LoginIdentity> CREATOR = new Parcelable.Creator<LoginIdentity>() {
        @Override
        public LoginIdentity createFromParcel(Parcel source) {
            return new LoginIdentity(source);
        }

        @Override
        public LoginIdentity[] newArray(int size) {
            return new LoginIdentity[size];
        }
    };
}
