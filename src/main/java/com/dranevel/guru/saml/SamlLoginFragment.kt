/*
 * Hosts the SAML sign-on page in a web view. When a page from the expected app host finishes
 * loading, the fragment reads the cookies stored for the API host and runs WebViewCookiesTask with
 * them in a coroutine. The hosting context must implement SamlLoginListener, which is checked in
 * onAttach, and the toolbar's back button reports through it. Cookie syncing starts on resume and
 * stops on pause, and the sign-on URL comes from the "saml_sso_url" argument.
 */
package com.dranevel.guru.saml

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.dranevel.guru.R
import com.dranevel.guru.base.BaseFragment
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * A fragment that shows the SAML single sign-on page in a web view.
 */
class SamlLoginFragment : BaseFragment() {

    /**
     * Assigned in onAttach from the host context; the toolbar handler calls it through a safe
     * call.
     */
    var listener: SamlLoginListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SamlLoginListener) {
            listener = context
        } else {
            // Throwing at attach stops a host without the listener before any view is created.
            throw RuntimeException("$context must implement OnSamlLoginFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.saml_login_fragment, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Paired with startSync in onResume, so syncing runs only while the fragment is resumed.
        CookieSyncManager.getInstance().stopSync()
    }

    override fun onResume() {
        super.onResume()
        CookieSyncManager.getInstance().startSync()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hide the soft keyboard when the login page opens
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        val samlWebView = requireView().findViewById<WebView>(R.id.wv_saml_login)
        // From API 21 on, third-party cookies are allowed for this web view alone; otherwise only
        // general cookie acceptance is set.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(samlWebView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        samlWebView.webChromeClient = WebChromeClient()
        samlWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Only pages on the app host trigger cookie capture; other pages in the sign-on
                // flow pass through unchanged.
                val uri = URL(url)
                if (uri.host == "app.knowledgebase.example") {
                    // Flushes pending cookies so the read below sees the ones set during sign-on.
                    CookieSyncManager.getInstance().sync()
                    // Reads cookies held for the API host, not the host of the page just loaded;
                    // the result is null when none are stored.
                    val cookieStr = CookieManager.getInstance().getCookie("https://api.knowledgebase.example")
                    if (cookieStr != null) {
                        val cookies = HashMap<String, String>()
                        // Turns a header such as "a=1; b=2" into map entries. A limit of 2 keeps
                        // any '=' inside a value, so "t=x=y" maps t to "x=y". A later duplicate
                        // name overwrites an earlier one.
                        cookieStr.split("; ").map { cookie -> cookie.split("=", limit = 2) }
                                .forEach { entry -> cookies[entry[0]] = entry[1] }
                        // The task object is cast to a coroutine block and launched in the
                        // fragment's own scope, together with the collected cookie map.
                        this@SamlLoginFragment.launch(block = WebViewCookiesTask(this@SamlLoginFragment, cookies, null)
                                as suspend CoroutineScope.() -> Unit)
                    }
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Load errors are only logged; no listener method is called from here.
                Timber.e("Error from URL $failingUrl is HTTP $errorCode : $description")
            }
        }
        // DOM storage, JavaScript and script-opened windows are all enabled before the page loads,
        // so the sign-on page runs with them from the start.
        samlWebView.settings.domStorageEnabled = true
        samlWebView.settings.javaScriptEnabled = true
        samlWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        samlWebView.loadUrl(arguments?.getString("saml_sso_url"))

        val toolbarSaml = requireView().findViewById<Toolbar>(R.id.tb_saml_login)
        toolbarSaml.setNavigationOnClickListener { listener?.onNavigateBack() }
    }

    /**
     * A listener for auth fragment interactions
     */
    interface SamlLoginListener {
        /**
         * Successful login
         */
        fun onLoginFinished()

        /**
         * Failed login
         */
        fun onLoginFailed()

        /**
         * Pressed back button
         */
        fun onNavigateBack()
    }
}
