/*
 * A board summary, made of an id, a title and a fact count, that Gson reads through the serialized
 * names and that passes between Android components as a Parcelable. Only the title has a getter;
 * the other fields appear only in toString, equals, hashCode and the parcel.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class Board implements Parcelable {

    @SerializedName( "id")
    private final String id;
    @SerializedName( "title")
    private final String title;
    @SerializedName( "numberOfFacts")
    private final int numberOfFacts;
    public static final Creator<Board> CREATOR = new Creator<Board>() {
        @NotNull
        public Board createFromParcel(@NotNull Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            // Reads id, title and then the int count, mirroring writeToParcel; both sides must
            // change together.
            return new Board(in.readString(), in.readString(), in.readInt());
        }

        @NotNull
        public Board[] newArray(int size) {
            return new Board[size];
        }
    };

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    public Board(@NotNull String id, @NotNull String title, int numberOfFacts) {
        super();
        // A null id or title throws here, so a parcel whose string reads back null also fails at
        // this point.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.title = title;
        this.numberOfFacts = numberOfFacts;
    }

    public String toString() {
        return "GBoard(id=" + this.id + ", title=" + this.title + ", numberOfFacts=" + this.numberOfFacts + ")";
    }

    public int hashCode() {
        String value = this.id;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.title;
        // Computes (31*h(id)+h(title))*31+numberOfFacts; hashes 1 and 2 with 3 facts give
        // (31+2)*31+3 = 1026.
        return (result + (value != null ? value.hashCode() : 0)) * 31 + this.numberOfFacts;
    }

    public boolean equals(@Nullable Object o) {
        if (this != o) {
            if (o instanceof Board) {
                Board other = (Board)o;
                // Both strings are compared null-safely, and the counts must be identical.
                if (Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.title, other.title) && this.numberOfFacts == other.numberOfFacts) {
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
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeInt(this.numberOfFacts);
    }
}
