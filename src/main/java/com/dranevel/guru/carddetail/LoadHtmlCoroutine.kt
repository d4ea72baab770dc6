/*
 * Renders the current card in the detail web view: CardApi inlines the images in the card's HTML,
 * and the result is loaded on the main thread.
 */
package com.dranevel.guru.carddetail

import android.webkit.WebView
import com.dranevel.guru.R
import com.dranevel.guru.network.CardApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadHtmlCoroutine(private val activity: CardDetailActivity) {

    private suspend fun callInlineImages() {
        val html = CardApi().inlineImages(activity.getCard().toHtml())

        withContext(Dispatchers.Main) {
            // The asset base URL lets relative references in the HTML resolve against the app's
            // bundled assets.
            activity.findViewById<WebView>(R.id.wv_card_detail)
                .loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "UTF-8", null)
        }
    }
    suspend operator fun invoke() {
        callInlineImages()
    }
}
