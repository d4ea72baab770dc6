/*
 * Supplies subclasses with the server base URLs, a Gson instance and one OkHttpClient held in the
 * companion object, so every subclass instance reuses the same client. That client hands cookies
 * from responses to the Android WebView CookieManager, keyed by the response URL, while sending
 * none itself. It builds TLS sockets with TlsSocketFactory and checks them with the platform's
 * default trust manager.
 */
package com.dranevel.guru.network

import android.webkit.CookieManager
import com.google.gson.Gson
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import timber.log.Timber
import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

abstract class BaseApi {

    // The system properties point a run at another server, such as the stand-in of stubs/
    val apiUrl: String = System.getProperty("guru.apiUrl", "https://api.service.example")
    val appUrl: String = System.getProperty("guru.appUrl", "https://app.service.example")

    val gson: Gson = Gson()

    /**
     * The getter returns the companion's client, so all instances share one connection pool and
     * one cookie jar instead of building their own.
     */
    val client: OkHttpClient
        get() = httpClient

    companion object {

        // Platform default trust managers, so server certificates are actually verified
        private val trustManagers: Array<TrustManager> =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                // A null KeyStore makes the factory fall back to the platform's default set of
                // trusted certificates.
                init(null as KeyStore?)
                trustManagers
            }

        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .cookieJar(object : CookieJar {
                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    return listOf() // Send no cookies with requests
                }

                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    Timber.d("Received ${cookies.size} cookies")
                    CookieManager.getInstance().run {
                        cookies.forEach {
                            // Each cookie is stored under the full URL string in the Set-Cookie
                            // form that Cookie.toString produces.
                            this.setCookie(url.toString(), it.toString())
                        }
                    }
                }
            })
            .sslSocketFactory(TlsSocketFactory(), trustManagers[0] as X509TrustManager)
            .build()
    }
}
