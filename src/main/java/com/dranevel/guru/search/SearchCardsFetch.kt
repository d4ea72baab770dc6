/*
 * Runs a card search for the fragment's current query and shows the results in the card list. Like
 * the recently viewed fetch, it shows the spinner on the main thread around a blocking call. Here
 * the call is a POST that carries the query both in a JSON body and as the URL's title parameter.
 * Afterwards it also switches the fragment to its empty-search or error state.
 */
package com.dranevel.guru.search

import android.view.View
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.Card
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.model.SearchCardsRequest
import com.dranevel.guru.network.CardApi
import com.dranevel.guru.util.AuthStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.net.URLEncoder

// Searches cards by the current query and shows the results in the card list
suspend fun SearchFragment.searchCards() {
    withContext(Dispatchers.Main) {
        val loadingSpinner: ProgressBar = requireView().findViewById(R.id.pb_search_loading)
        loadingSpinner.visibility = View.VISIBLE
    }
    val api = CardApi()
    // The query is read once, so edits made while the request runs do not change this search.
    val searchTerm = this.query
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val searchRequest = SearchCardsRequest(searchTerm, emptyList(), "cards", false)
    val requestBody = api.gson.toJson(searchRequest).toRequestBody(mediaType)
    // URLEncoder uses form encoding, so a query of red cards goes out as title=red+cards.
    val request = Request.Builder()
            .url("${api.apiUrl}/api/v1/search/query?title=${URLEncoder.encode(searchTerm, "UTF-8")}")
            .method("POST", requestBody)
            .addHeader("origin", api.appUrl)
            .addHeader("X-Guru-Application", "guru-android-client")
            .addHeader("authorization", "Basic " + AuthStorage.getAuthResult()?.encodeCredentials())
            .build()
    // A parseable 2xx body gives SUCCESS, and a body Gson turns into null gives ERROR 500, as does
    // any thrown exception; non-2xx answers keep their own code.
    val result: ApiResponse<Array<Card>> = try {
        val response = api.client.newCall(request).execute()
        if (response.isSuccessful) {
            val cardListRaw = response.body?.string()
            val cardList: Array<Card>? = api.gson.fromJson(cardListRaw, Array<Card>::class.java)
            if (cardList != null) {
                ApiResponse(ResultStatus.SUCCESS, cardList, response.code)
            } else {
                ApiResponse(ResultStatus.ERROR, null, 500)
            }
        } else {
            response.close()
            ApiResponse(ResultStatus.ERROR, null, response.code)
        }
    } catch (e: Exception) {
        Timber.e(e)
        ApiResponse(ResultStatus.ERROR, null, 500)
    }
    withContext(Dispatchers.Main) {
        val loadingSpinner: ProgressBar = requireView().findViewById(R.id.pb_search_loading)
        loadingSpinner.visibility = View.INVISIBLE
        if (!result.isUnsuccessful) {
            cardAdapter.submitCards(result.data!!.toList())
            updateEmptyViews()
            // Success also calls showEmptySearchState, after updateEmptyViews.
            showEmptySearchState()
        } else {
            cardAdapter.submitCards(listOf())
            updateEmptyViews()
            // Failure calls showErrorState before passing the result to handleAuthError.
            showErrorState()
            handleAuthError(result)
        }
    }
}
