package com.dranevel.guru.search

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranevel.guru.R

/**
 * Jumps to the first item without animation. The list must use a LinearLayoutManager, or the cast
 * throws.
 */
class ScrollToTopRunnable(
    private val fragment: SearchFragment
    ) : Runnable {
    override fun run() {
        // The view is gone when the screen changed before this ran, e.g. after a logout
        val recyclerView: RecyclerView = fragment.view?.findViewById(R.id.rv_card_list) ?: return
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        linearLayoutManager.scrollToPosition(0)
    }
}
