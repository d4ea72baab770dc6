/*
 * An immutable tag with an id, a category name, a category id and a value. Gson maps it to JSON
 * through the SerializedName keys, and it is passed between Android components as a Parcelable.
 * Only the value has a getter. equals and hashCode use all four fields and handle nulls.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class Tag implements Parcelable {
    public static final Parcelable.Creator<Tag> CREATOR = new Creator();
    @SerializedName("id")
    private final String id;
    @SerializedName("categoryName")
    private final String categoryName;
    @SerializedName("categoryId")
    private final String categoryId;
    @SerializedName("value")
    private final String value;

    public Tag(String id, String categoryName, String categoryId, String value) {
        this.id = id;
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Tag) {
                Tag other = (Tag) o;
                // Two tags are equal only when all four strings match, where two nulls count as a
                // match.
                if (Objects.equals(id, other.id) && Objects.equals(categoryName, other.categoryName)
                        && Objects.equals(categoryId, other.categoryId) && Objects.equals(value, other.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, a tag with only value "a" hashes to 97, while one with only id "a" hashes
        // to 97 * 31 * 31 * 31 = 2889727.
        int result = (id != null ? id.hashCode() : 0) * 31;
        result = (result + (categoryName != null ? categoryName.hashCode() : 0)) * 31;
        result = (result + (categoryId != null ? categoryId.hashCode() : 0)) * 31;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("GTag(id=").append(id).append(", categoryName=").append(categoryName)
                .append(", categoryId=").append(categoryId).append(", value=").append(value).append(")").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // All four fields are strings, so Creator must read them in exactly this order; a swap
        // would silently mix the fields rather than fail.
        parcel.writeString(id);
        parcel.writeString(categoryName);
        parcel.writeString(categoryId);
        parcel.writeString(value);
    }

    public static final class Creator implements Parcelable.Creator<Tag> {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    }
}
