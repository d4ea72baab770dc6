package com.dranevel.guru.search;

import androidx.recyclerview.widget.DiffUtil;

import com.dranevel.guru.model.Card;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Compares card lists with equals(). A null list counts as empty and matches nothing.
 */
public final class ResultsDiffCallback extends DiffUtil.Callback {
    private final List<Card> oldList;
    private final List<Card> newList;

    public ResultsDiffCallback(List<Card> oldList, List<Card> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Same test as areItemsTheSame: the cards at the two positions must be equal, and both
        // lists must be non-null.
        return this.oldList != null && this.newList != null && Intrinsics.areEqual(this.oldList.get(oldItemPosition), this.newList.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return this.oldList != null && this.newList != null && Intrinsics.areEqual(this.oldList.get(oldItemPosition), this.newList.get(newItemPosition));
    }

    @Override
    public int getNewListSize() {
        // A null list reports size 0, which keeps positions passed to areContentsTheSame and
        // areItemsTheSame in range.
        return this.newList != null ? this.newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        return this.oldList != null ? this.oldList.size() : 0;
    }
}
