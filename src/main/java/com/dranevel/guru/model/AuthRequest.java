/*
 * Login credentials held as a value object. Gson writes it under the JSON keys email and password,
 * and it can pass between Android components as a Parcelable. The parcel holds email first, then
 * password, and CREATOR reads them back in that same order.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class AuthRequest implements Parcelable {

    @SerializedName( "email")
    private final String email;
    @SerializedName( "password")
    private final String password;
    public static final Creator<AuthRequest> CREATOR = new Creator<AuthRequest>() {
        @NotNull
        public AuthRequest createFromParcel(@NotNull Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            // The two reads must stay in writeToParcel's order, or email and password swap
            // silently. A null string read back fails the constructor's non-null check.
            return new AuthRequest(in.readString(), in.readString());
        }

        @NotNull
        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };

    public AuthRequest(@NotNull String email, @NotNull String password) {
        super();
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(password, "password");
        this.email = email;
        this.password = password;
    }

    public String toString() {
        return "GAuthRequest(email=" + this.email + ", password=" + this.password + ")";
    }

    public int hashCode() {
        String value = this.email;
        // Computes 31*h(email)+h(password), with a null counting as 0; field hashes 2 and 5 give
        // 67.
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.password;
        return result + (value != null ? value.hashCode() : 0);
    }

    public boolean equals(@Nullable Object o) {
        // The same instance is equal at once; any other object must be an AuthRequest whose two
        // fields match, compared null-safely.
        if (this != o) {
            if (o instanceof AuthRequest) {
                AuthRequest other = (AuthRequest)o;
                if (Intrinsics.areEqual(this.email, other.email) && Intrinsics.areEqual(this.password, other.password)) {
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
        parcel.writeString(this.password);
    }

}
