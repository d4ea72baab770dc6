/*
 * Completes a Google sign-in: from the ID token and email given by the Google flow it shows the
 * progress bar, posts both as JSON to the Google auth endpoint and maps the reply to an
 * ApiResponse. On success it stores the auth result and notifies the fragment and its listener; on
 * failure it logs the status code to Crashlytics and calls LoginFragment.triggerGoogleSsoFailed.
 * The network call blocks, so run() needs a dispatcher that allows blocking work.
 */
package com.dranevel.guru.login

import android.view.View
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.GAuthResult
import com.dranevel.guru.model.GoogleAuthRequest
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.network.AuthService
import com.dranevel.guru.util.AuthStorage
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class SignInResultCoroutine(private val fragment: LoginFragment, private val idToken: String, private val email: String) {
    suspend fun run() {
        withContext(Dispatchers.Main) {
            fragment.requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
        }

        val api = AuthService()
        val request = GoogleAuthRequest(email, idToken)

        val body = api.gson.toJson(request).toRequestBody("application/json; charset=utf-8".toMediaType())

        val httpRequest = Request.Builder()
            .url(api.apiUrl + "/user/google-auth-mobile-android")
            .method("POST", body)
            .header("origin", api.appUrl)
            .header("X-Guru-Application", "guru-android-client")
            .build()

        // A 2xx whose body Gson parses to null, such as an empty body, is treated as an error with
        // code 500, as is any thrown exception; a non-2xx reply keeps its real status code.
        val response = try {
            val httpResponse = api.client.newCall(httpRequest).execute()
            if (httpResponse.isSuccessful) {
                val result = api.gson.fromJson(httpResponse.body?.string(), GAuthResult::class.java)
                if (result != null) {
                    ApiResponse(ResultStatus.SUCCESS, result, httpResponse.code)
                } else {
                    ApiResponse<GAuthResult>(ResultStatus.ERROR, null, 500)
                }
            } else {
                // The body of a failed reply is never read, so the response is closed here.
                httpResponse.close()
                ApiResponse<GAuthResult>(ResultStatus.ERROR, null, httpResponse.code)
            }
        } catch (e: Exception) {
            Timber.e(e)
            ApiResponse<GAuthResult>(ResultStatus.ERROR, null, 500)
        }

        withContext(Dispatchers.Main) {
             fragment.requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.INVISIBLE
        }
        if (!response.isUnsuccessful) {
            AuthStorage.saveAuthResult(response.data!!)
            fragment.onLoginSuccess()
            LoginFragment.getListener(fragment)?.onLoginFragmentLogin()
        } else {
            // The logged code is the HTTP status, or 500 for a thrown exception or a null parsed
            // body.
            FirebaseCrashlytics.getInstance().log("Google sso Failed to authenticate : ${response.code}")
            LoginFragment.triggerGoogleSsoFailed(fragment)
        }
    }
}
