/*
 * Holds the email and the id_token value sent for a sign-in request, serialized with the Gson
 * names shown. It offers value equality over both fields and a Parcel round trip that writes and
 * reads the two strings in the same order.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleAuthRequest implements Parcelable {
    private final
    @SerializedName("email")
    String email;
    private final
    @SerializedName("id_token")
    String idToken;

    /**
     * Stores both strings as given; no argument is checked.
     */
    public GoogleAuthRequest(final String email, final String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other instanceof GoogleAuthRequest) {
            GoogleAuthRequest request = (GoogleAuthRequest) other;
            return Intrinsics.areEqual(email, request.email)
                    && Intrinsics.areEqual(idToken, request.idToken);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from the email's hash, then multiplies by 31 and adds the token's hash, using 0
        // for either one when it is null.
        int prime = 31;
        int hash = email != null ? email.hashCode() : 0;
        hash = (prime * hash) + (idToken != null ? idToken.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "GGoogleAuthRequest(email=" + email + ", idToken=" + idToken + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The email is written before the token; createFromParcel reads them in that order.
        parcel.writeString(email);
        parcel.writeString(idToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleAuthRequest> CREATOR = new Creator<GoogleAuthRequest>() {
        public GoogleAuthRequest createFromParcel(Parcel parcel) {
            // Arguments are evaluated from left to right, so the first read becomes the email and
            // the second becomes the token.
            return new GoogleAuthRequest(parcel.readString(), parcel.readString());
        }

        public GoogleAuthRequest[] newArray(int size) {
            return new GoogleAuthRequest[size];
        }
    };
}
