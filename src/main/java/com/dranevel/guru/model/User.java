/*
 * An immutable user with a status, an email, first and last names and a picture URL. Gson maps it
 * to JSON through the SerializedName keys, and it travels as a Parcelable. getFullName is its only
 * derived value. equals and hashCode use all five fields and handle nulls.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class User implements Parcelable {
    public static final Parcelable.Creator<User> CREATOR = new Creator();
    @SerializedName("status")
    private final String status;
    @SerializedName("email")
    private final String email;
    @SerializedName("firstName")
    private final String firstName;
    @SerializedName("lastName")
    private final String lastName;
    @SerializedName("profilePicUrl")
    private final String profilePicUrl;

    public User(String status, String email, String firstName, String lastName, String profilePicUrl) {
        this.status = status;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profilePicUrl = profilePicUrl;
    }

    /** First and last name separated by a space, or an empty string if either is missing. */
    public final String getFullName() {
        // For example, "Jo" and "Lee" give "Jo Lee", and a null lastName gives "" even when a
        // first name is present. Empty strings do not count as missing, so "" and "Lee" give "
        // Lee".
        return firstName != null && lastName != null ? firstName + " " + lastName : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof User) {
                User other = (User) o;
                // Users are equal only when all five strings match, where two nulls count as a
                // match.
                if (Objects.equals(status, other.status) && Objects.equals(email, other.email)
                        && Objects.equals(firstName, other.firstName) && Objects.equals(lastName, other.lastName)
                        && Objects.equals(profilePicUrl, other.profilePicUrl)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With five fields, a lone email "a" hashes to 97 * 31 * 31 * 31 = 2889727, and a lone
        // profilePicUrl "a" hashes to 97.
        int result = (status != null ? status.hashCode() : 0) * 31;
        result = (result + (email != null ? email.hashCode() : 0)) * 31;
        result = (result + (firstName != null ? firstName.hashCode() : 0)) * 31;
        result = (result + (lastName != null ? lastName.hashCode() : 0)) * 31;
        return result + (profilePicUrl != null ? profilePicUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("GUser(status=").append(status).append(", email=").append(email).append(", firstName=")
                .append(firstName).append(", lastName=").append(lastName).append(", profilePicUrl=")
                .append(profilePicUrl).append(")").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // These are five strings written in the order Creator reads them back; keep both sides in
        // step when adding a field.
        parcel.writeString(status);
        parcel.writeString(email);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(profilePicUrl);
    }

    public static final class Creator implements Parcelable.Creator<User> {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    }
}
