/*
 * Shows the URL passed in the "URL_KEY" intent extra in a WebView with JavaScript, DOM storage and
 * cookies enabled. onCreate configures the WebView and the toolbar, onResume loads the URL and
 * starts cookie syncing, and onPause stops it. Views are reached through findCachedView, which
 * memoizes findViewById results in a map.
 */
package com.dranevel.guru.webapppreview;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.dranevel.guru.R;
import com.dranevel.guru.base.BaseActivity;

import java.util.HashMap;
import timber.log.Timber;

public final class WebAppPreviewActivity extends BaseActivity {
    /**
     * Reloads the URL on every resume, including a return from the background; url is set in
     * onCreate, which runs before the first onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        Timber.d("loadHtml()");
        ((WebView) findCachedView(R.id.wv_web_app_preview)).loadUrl(url);
    }
    public static final int resultCode = 0;

    /**
     * Set only from the intent extra, so it is non-null whenever onCreate returns normally.
     */
    private String url;
    /**
     * Created lazily on the first lookup.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
        setContentView(R.layout.web_app_preview_activity);
        Intent intent = getIntent();
        if(intent != null){
            String urlExtra = intent.getStringExtra("URL_KEY");
            if(urlExtra != null) {
                url = urlExtra;
                ((Toolbar) findCachedView(R.id.tb_web_app_preview)).setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                // The check is greater than 21, so API 21 itself takes the else branch and gets
                // only setAcceptCookie(true), without third-party cookies.
                if(Build.VERSION.SDK_INT > 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies((WebView) findCachedView(R.id.wv_web_app_preview), true);
                }else{
                    CookieManager.getInstance().setAcceptCookie(true);
                }
                WebView webView = (WebView) this.findCachedView(R.id.wv_web_app_preview);
                webView.setWebChromeClient(new WebChromeClient());
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // passing it to another app.
                webView.setWebViewClient(new WebViewClient());
                WebSettings settings = webView.getSettings();
                settings.setDomStorageEnabled(true);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                return;
            }
        }
        // Reached when the intent or its extra is missing; the return inside the branch is the
        // only normal exit.
        throw new IllegalArgumentException("No url provided");
    }

    // Looks up a view by id, caching the result
    public View findCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        // A null result is cached too, so an id not found in the layout is looked up again on
        // every call.
        View view = this.viewCache.get(viewId);
        if(view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the sync started in onResume, so the two calls stay paired.
        CookieSyncManager.getInstance().stopSync();
    }
}
