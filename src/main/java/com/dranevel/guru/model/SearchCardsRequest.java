/*
 * An immutable card-search query. Gson maps it to JSON through the SerializedName keys, and it
 * travels between Android components as a Parcelable. writeToParcel and Creator must keep the same
 * order: a string, a string list, a string, then the flag as an int. equals and hashCode cover all
 * four fields, so requests with equal content work interchangeably as map keys.
 */
package com.dranevel.guru.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class SearchCardsRequest implements Parcelable {
    public static final Parcelable.Creator<SearchCardsRequest> CREATOR = new Creator();
    @SerializedName("searchTerms")
    private final String searchTerms;
    @SerializedName("collectionIds")
    private final List<String> collectionIds;
    @SerializedName("queryType")
    private final String queryType;
    @SerializedName("isRecentlyViewed")
    private final boolean isRecentlyViewed;

    public SearchCardsRequest(String searchTerms, List<String> collectionIds, String queryType, boolean isRecentlyViewed) {
        this.searchTerms = searchTerms;
        this.collectionIds = collectionIds;
        this.queryType = queryType;
        this.isRecentlyViewed = isRecentlyViewed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SearchCardsRequest) {
                SearchCardsRequest other = (SearchCardsRequest) o;
                // Objects.equals keeps null fields comparable. collectionIds uses List equality,
                // so the same ids in a different order make a different request.
                if (Objects.equals(searchTerms, other.searchTerms) && Objects.equals(collectionIds, other.collectionIds)
                        && Objects.equals(queryType, other.queryType) && isRecentlyViewed == other.isRecentlyViewed) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each null field adds 0. For example, searchTerms "a" (hash 97) with everything else null
        // or false gives 3007, then 93217, then 2889727. The int arithmetic wraps silently on
        // overflow.
        int result = (searchTerms != null ? searchTerms.hashCode() : 0) * 31;
        result = (result + (collectionIds != null ? collectionIds.hashCode() : 0)) * 31;
        result = (result + (queryType != null ? queryType.hashCode() : 0)) * 31;
        return result + (isRecentlyViewed ? 1 : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("GSearchCardsRequest(searchTerms=").append(searchTerms).append(", collectionIds=")
                .append(collectionIds).append(", queryType=").append(queryType).append(", isRecentlyViewed=")
                .append(isRecentlyViewed).append(")").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(searchTerms);
        parcel.writeStringList(collectionIds);
        parcel.writeString(queryType);
        // The flag is written as 1 or 0 and read back as in.readInt() != 0, so any non-zero int
        // means true.
        parcel.writeInt(isRecentlyViewed ? 1 : 0);
    }

    public static final class Creator implements Parcelable.Creator<SearchCardsRequest> {
        @Override
        public SearchCardsRequest createFromParcel(Parcel in) {
            // Reads fields in write order. createStringArrayList yields an ArrayList, which still
            // equals the original by List equality, and a null list comes back as null.
            return new SearchCardsRequest(in.readString(), in.createStringArrayList(), in.readString(), in.readInt() != 0);
        }

        @Override
        public SearchCardsRequest[] newArray(int size) {
            return new SearchCardsRequest[size];
        }
    }
}
