/*
 * Forwards card clicks to the owning adapter's click listener, fetched on every click so
 * replacements apply; clicks are ignored while it is null.
 */
package com.dranevel.guru.search;

import android.view.View;

final class CardClickListener implements View.OnClickListener {
    final CardAdapter owner;

    CardClickListener(CardAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        CardAdapter.CardClickListener listener = this.owner.getClickListener();
        if (listener != null) {
            listener.onClick(view);
        }

    }
}
