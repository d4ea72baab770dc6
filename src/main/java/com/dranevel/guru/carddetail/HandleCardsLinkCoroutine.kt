/*
 * Fetches the card behind a tapped card link and opens it in a new CardDetailActivity. The detail
 * progress bar is shown while the request runs. View changes are switched onto the main thread,
 * while the fetch runs on the caller's dispatcher.
 */
package com.dranevel.guru.carddetail

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.network.CardApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class HandleCardsLinkCoroutine(
    private val activity: CardDetailActivity, private val cardLink: String
) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            activity.findViewById<ProgressBar>(R.id.pb_card_detail).visibility = View.VISIBLE
        }
        // Runs between the two main-thread blocks, so the bar stays visible for the whole request.
        val response = CardApi().fetchCard(cardLink)
        withContext(Dispatchers.Main) {
            activity.findViewById<ProgressBar>(R.id.pb_card_detail).visibility = View.INVISIBLE
            if (!response.isUnsuccessful) {
                // The card is read only when the response is not marked unsuccessful; it is passed
                // on under "CARD_KEY".
                val card = response.data!!
                val cardLinkIntent = Intent(activity, CardDetailActivity::class.java)
                cardLinkIntent.putExtra("CARD_KEY", card)
                activity.startActivity(cardLinkIntent)
            } else {
                Timber.e("Couldn't fetch card detail upon card link click")
            }
        }
    }
}
