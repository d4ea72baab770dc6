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
        val recyclerView: RecyclerView = fragment.requireView().findViewById(R.id.rv_card_list)
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        linearLayoutManager.scrollToPosition(0)
    }
}
