/*
 * Request body for renewing a login with an email and a relogin token. Gson writes it under the
 * keys email and reloginToken, and it can also be parcelled between Android components.
 * AuthService builds one and posts it.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class ReloginRequest implements Parcelable {

    @SerializedName( "email")
    private final String email;
    @SerializedName( "reloginToken")
    private final String reloginToken;
    public static final Creator<ReloginRequest> CREATOR = new Creator<ReloginRequest>() {
        @NotNull
        public ReloginRequest createFromParcel(@NotNull Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            // Email is read first and the token second, matching writeToParcel. A null read back
            // fails the constructor's check.
            return new ReloginRequest(in.readString(), in.readString());
        }

        @NotNull
        public ReloginRequest[] newArray(int size) {
            return new ReloginRequest[size];
        }
    };

    public ReloginRequest(@NotNull String email, @NotNull String reloginToken) {
        super();
        // These checks throw on a null argument before any field is set.
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(reloginToken, "reloginToken");
        this.email = email;
        this.reloginToken = reloginToken;
    }

    public String toString() {
        return "GAuthRenewRequest(email=" + this.email + ", reloginToken=" + this.reloginToken + ")";
    }

    public int hashCode() {
        String value = this.email;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.reloginToken;
        // Computes 31*h(email)+h(reloginToken), with nulls as 0; hashes 4 and 1 give 125.
        return result + (value != null ? value.hashCode() : 0);
    }

    public boolean equals(@Nullable Object o) {
        // Identity returns true at once; otherwise both fields must match null-safely in another
        // ReloginRequest.
        if (this != o) {
            if (o instanceof ReloginRequest) {
                ReloginRequest other = (ReloginRequest)o;
                if (Intrinsics.areEqual(this.email, other.email) && Intrinsics.areEqual(this.reloginToken, other.reloginToken)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(@NotNull Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.email);
        parcel.writeString(this.reloginToken);
    }

}
