/*
 * Holds a team name and the sign-in address read from the JSON key idpSSOUrl. Only the address has
 * a getter. It gives value equality over both fields and a Parcel round trip that keeps their
 * order.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SamlProvider implements Parcelable {
    /**
     * The JSON key idpSSOUrl is mapped onto this field through SerializedName, so the field name
     * can differ from the key.
     */
    private final
    @SerializedName("idpSSOUrl")
    String idpSsoUrl;
    private final
    @SerializedName("teamName")
    String teamName;

    /**
     * Stores both strings as given, without checking for null.
     */
    public SamlProvider(final String idpSsoUrl, final String teamName) {
        this.idpSsoUrl = idpSsoUrl;
        this.teamName = teamName;
    }

    public String getIdpSsoUrl() {
        return idpSsoUrl;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        // Both fields must match, and two nulls count as equal.
        if (other instanceof SamlProvider) {
            SamlProvider provider = (SamlProvider) other;
            return Intrinsics.areEqual(idpSsoUrl, provider.idpSsoUrl)
                    && Intrinsics.areEqual(teamName, provider.teamName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from the address's hash, then multiplies by 31 and adds the team name's hash,
        // using 0 for a null field.
        int prime = 31;
        int hash = idpSsoUrl != null ? idpSsoUrl.hashCode() : 0;
        hash = (prime * hash) + (teamName != null ? teamName.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "GSamlProvider(idpSSOUrl=" + idpSsoUrl + ", teamName=" + teamName + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The address is written before the team name; CREATOR reads them back in that order.
        parcel.writeString(idpSsoUrl);
        parcel.writeString(teamName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SamlProvider> CREATOR = new Creator<SamlProvider>() {
        public SamlProvider createFromParcel(Parcel parcel) {
            // The left-to-right evaluation of arguments maps the first read to idpSsoUrl and the
            // second to teamName.
            return new SamlProvider(parcel.readString(), parcel.readString());
        }

        public SamlProvider[] newArray(int size) {
            return new SamlProvider[size];
        }
    };
}
