/*
 * When the SSO email prompt is confirmed, reads the entered email, then in a coroutine launched on
 * the fragment shows the loading spinner, posts the email to the backend's SAML lookup and turns
 * every outcome into an ApiResponse. After hiding the spinner it either launches
 * SsoNotFoundDialogTask or passes the first provider's IdP SSO URL to the fragment's listener. The
 * blocking request runs inside the launched coroutine, so each view change is wrapped in
 * withContext(Dispatchers.Main).
 */
package com.dranevel.guru.login

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.dranevel.guru.R
import com.dranevel.guru.model.ApiResponse
import com.dranevel.guru.model.ResultStatus
import com.dranevel.guru.model.SamlProvider
import com.dranevel.guru.network.AuthService
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Click listener of the SSO email prompt: looks up the SAML provider for the entered email.
 */
internal class SsoEmailClickListener(private val fragment: LoginFragment, private val emailField: EditText) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Captured before launching, so later edits to the field do not change the lookup.
        val email = emailField.text.toString()

        fragment.launch {
            withContext(Dispatchers.Main) {
                fragment.view?.findViewById<ProgressBar>(R.id.pb_loading)!!.visibility = View.VISIBLE
            }

            // Ask the backend for the SAML provider of this email
            val authService = AuthService()
            // The email travels in the query string; OkHttp requires a non-null body for POST,
            // hence the empty JSON body.
            val body = "".toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(authService.apiUrl + "/user/saml-auth-mobile?email=" + URLEncoder.encode(email, "UTF-8"))
                .method("POST", body)
                .addHeader("origin", authService.appUrl)
                .addHeader("X-Guru-Application", "guru-android-client")
                .build()
            // A non-2xx reply keeps its HTTP code, while a null or empty provider array and any
            // exception both map to 500.
            val response: ApiResponse<SamlProvider> = try {
                val httpResponse = authService.client.newCall(request).execute()
                if (httpResponse.isSuccessful) {
                    val json = httpResponse.body?.string()
                    val providers = authService.gson.fromJson(json, Array<SamlProvider>::class.java)
                    if (providers != null && providers.isNotEmpty()) {
                        // Only the first provider is used; with two providers returned,
                        // providers[0] wins.
                        ApiResponse(ResultStatus.SUCCESS, providers[0], httpResponse.code)
                    } else {
                        ApiResponse(ResultStatus.ERROR, null, 500)
                    }
                } else {
                    // The body is unread on this path, so closing it releases the connection.
                    httpResponse.close()
                    ApiResponse(ResultStatus.ERROR, null, httpResponse.code)
                }
            } catch (e: Exception) {
                Timber.e(e)
                ApiResponse(ResultStatus.ERROR, null, 500)
            }

            // Hidden before branching, so the spinner clears on success and failure alike.
            withContext(Dispatchers.Main) {
                fragment.view?.findViewById<ProgressBar>(R.id.pb_loading)!!.visibility = View.INVISIBLE
            }

            if (response.isUnsuccessful) {
                fragment.launch(Dispatchers.Main, block = SsoNotFoundDialogTask(fragment, email, null) as suspend CoroutineScope.() -> Unit)
            } else {
                LoginFragment.getListener(fragment)?.onLoginFragmentSamlLogin(response.data!!.idpSsoUrl)
            }
        }
    }
}
