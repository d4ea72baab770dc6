/*
 * Holds the four string properties of a card's collection as read from JSON, and gives value
 * equality over all four. It is written to a Parcel in a fixed order that CREATOR reads back in
 * the same order.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class CardCollection implements Parcelable {
    private final
    @SerializedName("color")
    String color;
    private final
    @SerializedName("id")
    String id;
    private final
    @SerializedName("collectionType")
    String collectionType;
    private final
    @SerializedName("name")
    String name;

    /**
     * Stores the four strings as given; none of them is checked for null.
     */
    public CardCollection(final String color, final String id, final String collectionType,
                          final String name) {
        this.color = color;
        this.id = id;
        this.collectionType = collectionType;
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    /**
     * All four fields must match, and two nulls count as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other instanceof CardCollection) {
            CardCollection collection = (CardCollection) other;
            return Intrinsics.areEqual(color, collection.color)
                    && Intrinsics.areEqual(id, collection.id)
                    && Intrinsics.areEqual(collectionType, collection.collectionType)
                    && Intrinsics.areEqual(name, collection.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same 31-based chaining as Card.hashCode over the same four fields as equals, with 0 for
        // a null field.
        int prime = 31;
        int hash = color != null ? color.hashCode() : 0;
        hash = (prime * hash) + (id != null ? id.hashCode() : 0);
        hash = (prime * hash) + (collectionType != null ? collectionType.hashCode() : 0);
        hash = (prime * hash) + (name != null ? name.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "GCollection(color=" + color + ", id=" + id
                + ", collectionType=" + collectionType + ", name=" + name + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(color);
        parcel.writeString(id);
        parcel.writeString(collectionType);
        parcel.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardCollection> CREATOR = new Creator<CardCollection>() {
        public CardCollection createFromParcel(Parcel parcel) {
            // Java evaluates arguments from left to right, so the four reads fill color, id,
            // collectionType and name in the order they were written.
            return new CardCollection(parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString());
        }

        public CardCollection[] newArray(int size) {
            return new CardCollection[size];
        }
    };
}
