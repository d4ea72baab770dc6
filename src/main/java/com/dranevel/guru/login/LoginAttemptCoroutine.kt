/*
 * Runs one email/password login: it shows the progress bar on the main thread, posts the two text
 * field values as JSON to the login endpoint and maps the reply to an ApiResponse. A successful
 * response is saved to AuthStorage before the fragment and its listener are told; otherwise an
 * ErrorStateTask is launched on the main thread. The HTTP call blocks, so run() must be called
 * from a dispatcher that allows blocking work.
 */
package com.dranevel.guru.login

import android.view.View
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.AuthRequest
import com.dranevel.guru.model.GAuthResult
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.network.AuthService
import com.dranevel.guru.util.AuthStorage
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class LoginAttemptCoroutine(private val fragment: LoginFragment) {

    suspend fun run() {
        // Views may only be touched on the main thread, so the spinner is shown there, and run()
        // waits for this block to finish before it builds the request.
        withContext(Dispatchers.Main) {
            fragment.requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
            LoginFragment.setLoading(fragment, false)
        }

        val api = AuthService()
        val email = fragment.requireView().findViewById<TextInputEditText>(R.id.et_login_email).text.toString()
        val password = fragment.requireView().findViewById<TextInputEditText>(R.id.et_login_password).text.toString()
        val request = AuthRequest(email, password)

        val body = api.gson.toJson(request).toRequestBody("application/json; charset=utf-8".toMediaType())

        val httpRequest = Request.Builder()
                .url(api.apiUrl + "/auth/login")
                .method("POST", body)
                .header("origin", api.appUrl)
                .header("X-Guru-Application", "guru-android-client")
                .build()

        // Every outcome becomes an ApiResponse: a 2xx keeps the parsed body and its code, any
        // other status such as 401 keeps only that code, and a thrown exception is logged and
        // reported as 500.
        val result = try {
            val response = api.client.newCall(httpRequest).execute()
            if (response.isSuccessful) {
                val authResult = api.gson.fromJson(response.body?.string(), GAuthResult::class.java)
                ApiResponse(ResultStatus.SUCCESS, authResult, response.code)
            } else {
                response.close()
                ApiResponse<GAuthResult>(ResultStatus.ERROR, null, response.code)
            }
        } catch (e: Exception) {
            Timber.e(e)
            ApiResponse<GAuthResult>(ResultStatus.ERROR, null, 500)
        }

        withContext(Dispatchers.Main) {
            fragment.requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.INVISIBLE
        }
        if (!result.isUnsuccessful) {
            AuthStorage.saveAuthResult(result.data!!)
            fragment.onLoginSuccess()
            LoginFragment.getListener(fragment)?.onLoginFragmentLogin()
        } else {
            fragment.launch(Dispatchers.Main, block = ErrorStateTask(fragment, null) as suspend CoroutineScope.() -> Unit)
        }

    }


}
