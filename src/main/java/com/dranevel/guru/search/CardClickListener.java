package com.dranevel.guru.search;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards view clicks to the adapter's click listener. The listener is looked up on every click,
 * so later replacements take effect.
 */
final class CardClickListener implements View.OnClickListener {
    final CardAdapter owner;

    CardClickListener(CardAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        CardAdapter.CardClickListener listener = this.owner.getClickListener();
        // With no listener set, clicks are ignored.
        if (listener != null) {
            Intrinsics.checkNotNullExpressionValue(it, "it");
            listener.onClick(it);
        }

    }
}
