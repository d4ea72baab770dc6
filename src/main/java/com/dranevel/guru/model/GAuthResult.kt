/*
 * Holds the sign-in result that Gson builds from the server JSON, keyed by the SerializedName
 * names, and lets it be passed through Android Parcels. The private token only leaves the object
 * through encodeCredentials and writeToParcel.
 */
package com.dranevel.guru.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.google.gson.annotations.SerializedName
import java.nio.charset.Charset

data class GAuthResult(
        @SerializedName("token") private val token: String,
        @SerializedName("reloginToken") val reloginToken: String,
        @SerializedName("name") val name: String,
        @SerializedName("firstName") private val firstName: String,
        @SerializedName("lastName") private val lastName: String,
        @SerializedName("email") val email: String,
        @SerializedName("admin") private val admin: Boolean,
        @SerializedName("profilePicUrl") val profilePicUrl: String?,
        @SerializedName("team") val team: Team
) : Parcelable {

    // "email:token" as Base64 without line wrapping
    fun encodeCredentials(): String = Base64.encodeToString(
            "$email:$token".toByteArray(Charset.defaultCharset()),
            Base64.NO_WRAP
    )

    override fun describeContents() = 0

    /**
     * Field order here must match the read order in createFromParcel exactly, because a Parcel is
     * read back by position; the team is written last and read back by Team.CREATOR from that same
     * position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(reloginToken)
        parcel.writeString(name)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        // The admin flag is stored as the int 1 or 0 and read back as true for any non-zero int.
        parcel.writeInt(if (admin) 1 else 0)
        parcel.writeString(profilePicUrl)
        team.writeToParcel(parcel, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GAuthResult> = object : Parcelable.Creator<GAuthResult> {

            // The six required strings are unwrapped with !!, so a null in any of them throws;
            // profilePicUrl is read as nullable.
            override fun createFromParcel(parcel: Parcel): GAuthResult = GAuthResult(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    Team.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<GAuthResult?> = arrayOfNulls(size)

        }
    }
}
