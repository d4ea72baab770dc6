/*
 * An immutable team with a status, an id, a picture URL and a name. Gson maps it to JSON through
 * the SerializedName keys, and it travels as a Parcelable. Only the name has a getter. equals and
 * hashCode use all four fields and handle nulls.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class Team implements Parcelable {
    public static final Parcelable.Creator<Team> CREATOR = new Creator();
    @SerializedName("status")
    private final String status;
    @SerializedName("id")
    private final String id;
    @SerializedName("profilePicUrl")
    private final String profilePicUrl;
    @SerializedName("name")
    private final String name;

    public Team(String status, String id, String profilePicUrl, String name) {
        this.status = status;
        this.id = id;
        this.profilePicUrl = profilePicUrl;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Team) {
                Team other = (Team) o;
                // Teams are equal only when all four strings match, where two nulls count as a
                // match.
                if (Objects.equals(status, other.status) && Objects.equals(id, other.id)
                        && Objects.equals(profilePicUrl, other.profilePicUrl) && Objects.equals(name, other.name)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, a team with only name "a" hashes to 97, while one with only status "a"
        // hashes to 2889727.
        int result = (status != null ? status.hashCode() : 0) * 31;
        result = (result + (id != null ? id.hashCode() : 0)) * 31;
        result = (result + (profilePicUrl != null ? profilePicUrl.hashCode() : 0)) * 31;
        return result + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("GTeam(status=").append(status).append(", id=").append(id).append(", profilePicUrl=")
                .append(profilePicUrl).append(", name=").append(name).append(")").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // These are four strings in a fixed order that Creator repeats exactly; reordering either
        // side would swap values without any error.
        parcel.writeString(status);
        parcel.writeString(id);
        parcel.writeString(profilePicUrl);
        parcel.writeString(name);
    }

    public static final class Creator implements Parcelable.Creator<Team> {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    }
}
