/*
 * Shows a loading spinner, fetches the recently viewed cards with a blocking GET and hands the
 * outcome to the fragment's card adapter. Spinner and list changes run on the main thread, while
 * the request runs on whatever dispatcher the caller uses, since nothing here switches it.
 */
package com.dranevel.guru.search

import android.view.View
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.Card
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.network.CardApi
import com.dranevel.guru.util.AuthStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber

// Loads the recently viewed cards and shows them in the card list
suspend fun SearchFragment.fetchRecentlyViewedCards() {
    withContext(Dispatchers.Main) {
        val loadingSpinner: ProgressBar = requireView().findViewById(R.id.pb_search_loading)
        loadingSpinner.visibility = View.VISIBLE
    }
    val api = CardApi()
    val request = Request.Builder()
            .url("${api.apiUrl}/api/v1/search/query/recentcardsviewed")
            .get()
            .addHeader("origin", api.appUrl)
            .addHeader("X-Guru-Application", "guru-android-client")
            .addHeader("authorization", "Basic " + AuthStorage.getAuthResult()?.encodeCredentials())
            .build()
    val result: ApiResponse<Array<Card>> = try {
        val response = api.client.newCall(request).execute()
        if (response.isSuccessful) {
            // string() reads the whole body and closes it; a null or empty body makes Gson return
            // null, which is reported as ERROR with code 500.
            val cardListRaw = response.body?.string()
            val cardList: Array<Card>? = api.gson.fromJson(cardListRaw, Array<Card>::class.java)
            if (cardList != null) {
                ApiResponse(ResultStatus.SUCCESS, cardList, response.code)
            } else {
                ApiResponse(ResultStatus.ERROR, null, 500)
            }
        } else {
            response.close()
            // A non-2xx answer such as 401 keeps its own code, which then reaches handleAuthError.
            ApiResponse(ResultStatus.ERROR, null, response.code)
        }
    } catch (e: Exception) {
        Timber.e(e)
        ApiResponse(ResultStatus.ERROR, null, 500)
    }
    withContext(Dispatchers.Main) {
        // requireView throws IllegalStateException if the fragment's view was destroyed while the
        // request ran.
        val loadingSpinner: ProgressBar = requireView().findViewById(R.id.pb_search_loading)
        loadingSpinner.visibility = View.INVISIBLE
        if (!result.isUnsuccessful) {
            // The !! relies on a non-null array, which only the SUCCESS results built above carry.
            cardAdapter.submitCards(result.data!!.toList())
            updateEmptyViews()
        } else {
            // On failure the list is emptied, so cards from an earlier load do not stay on screen.
            cardAdapter.submitCards(listOf())
            updateEmptyViews()
            handleAuthError(result)
        }
    }
}
