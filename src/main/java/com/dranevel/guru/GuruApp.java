/*
 * Keeps a process-wide reference to the Application, set when the framework constructs it, and
 * sets up WebView cookie handling on start.
 */
package com.dranevel.guru;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import kotlin.jvm.internal.Intrinsics;

public final class GuruApp extends Application {

    private static Application instance;

    public static final Application getInstance() {
        return instance;
    }

    public static final Application requireInstance() {
        Application application = getInstance();
        if (application == null) {
            // Throws when no instance exists yet; the "throw null" after it is never reached and
            // only ends the path.
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }
        return application;
    }

    public GuruApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieSyncManager.createInstance(this);
    }

}
