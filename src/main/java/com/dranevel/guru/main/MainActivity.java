package com.dranevel.guru.main;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dranevel.guru.GuruApp;
import com.dranevel.guru.R;
import com.dranevel.guru.base.BaseActivity;
import com.dranevel.guru.base.BaseFragment;
import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.saml.SamlLoginFragment;
import com.dranevel.guru.search.SearchFragment;
import com.dranevel.guru.splash.SplashFragment;
import com.dranevel.guru.util.AuthStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import f.Unit;
import f.k.Continuation;
import f.k.i.a.DebugMetadata;
import f.k.i.a.SuspendLambda;
import f.m.a.Function2;
import f.m.b.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.internal.j_2;

/**
 * Hosts the app's fragments and swaps them in response to their callbacks.
 */
public final class MainActivity extends BaseActivity implements SplashFragment.OnSplashFragmentInteractionListener, LoginFragment.OnLoginFragmentInteractionListener, SamlLoginFragment.SamlLoginListener, SearchFragment.OnSearchInteractionListener {

    /**
     * Back navigation from the SAML flow returns to the login screen. The screen swap runs in
     * SamlDoneContinuation, like every other screen change here.
     */
    @Override
    public void onNavigateBack() {
        j.a.a.a("onSamlLoginFragmentDone()");
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SamlDoneContinuation(null), 2, null);
    }

    /**
     * Logout runs in this order: clear web cookies, clear the stored auth result, sign out of
     * Google, then show login. Navigation comes last, so the login screen appears only after the
     * old session data is gone.
     */
    @Override
    public void onLogout() {
        j.a.a.a("onSearchFragmentLogout()");
        new AuthService();
        // Clear all stored cookies
        if (Build.VERSION.SDK_INT >= 22) {
            // From API 22, removeAllCookies followed by flush writes the cleared state to storage.
            // Older releases use only the CookieSyncManager path below.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(GuruApp.requireInstance());
            // Session and persistent cookies are both removed between startSync and stopSync.
            // sync() then pushes the change to storage.
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
        // commit() writes synchronously, so the emptied auth result is stored before the sign-out
        // and the screen change that follow.
        PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance()).edit().putString("authResult", "").commit();
        String idp_ClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.t).b().d(idp_ClientID).a();
        GoogleSignIn.getClient(GuruApp.requireInstance(), gso).m();
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SearchLogoutContinuation(null), 2, null);
    }

    /**
     * A finished regular login goes straight to search.
     */
    @Override
    public void onLoginFinished2() {
        j.a.a.a("onLoginFragmentLogin()");
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new LoginContinuation(null), 2, null);
    }

    /**
     * An SSO URL from the login screen opens the SAML login fragment for that URL.
     */
    @Override
    public void onEmailReceived(String ssoUrl) {
        Intrinsics.e(ssoUrl, "ssoUrl");
        j.a.a.a("onLoginFragmentSamlLogin(" + ssoUrl + ')');
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SamlLoginContinuation(ssoUrl, null), 2, null);
    }

    /**
     * A successful SAML login also goes to search, the same as the regular login path.
     */
    @Override
    public void onLoginFinished() {
        j.a.a.a("onSamlLoginFragmentLogin()");
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SamlLoginFragmentContinuation(null), 2, null);
    }

    /**
     * A SAML failure falls back to the login screen and does not retry SSO.
     */
    @Override
    public void onLoginFailed() {
        j.a.a.a("onSamlLoginFragmentError()");
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SamlErrorContinuation(null), 2, null);
    }

    /**
     * Once the splash is done, SplashContinuation picks search or login from the stored auth
     * result.
     */
    @Override
    public void onSessionReady() {
        j.a.a.a("onSplashFragmentLoaded()");
        kotlinx.coroutines.d_2.d(this, j_2.b, null, new SplashContinuation(null), 2, null);
    }

    /**
     * Always starts on a fresh SplashFragment. Every later screen replaces it in the same
     * container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        j.a.a.a("onCreate()");
        setContentView(R.layout.main_activity);
        FragmentTransaction transaction = getSupportFragmentManager().a();
        transaction.j(R.id.container, new SplashFragment());
        transaction.f();
    }

    /**
     * Routes after the splash. A non-null stored auth result goes to search, and null goes to
     * login.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSplashFragmentLoaded$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SplashContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        // Each invocation builds a new instance through create and runs its body at once with Unit
        // as the result.
        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SplashContinuation) create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SplashContinuation splashContinuation = new SplashContinuation(completion);
            return splashContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            FragmentTransaction transaction;
            BaseFragment fragment;
            d.c.a.c.a.D(result);
            // Only null selects the login screen. Any non-null result is treated as an existing
            // session.
            if(AuthStorage.getAuthResult() != null) {
                transaction = getSupportFragmentManager().a();
                fragment = new SearchFragment();
            }else{
                transaction = getSupportFragmentManager().a();
                fragment = new LoginFragment();
            }
            // Both branches replace the container content, so the splash fragment never stays
            // beneath the chosen screen.
            transaction.j(R.id.container, fragment);
            transaction.f();
            return Unit.INSTANCE;
        }

        SplashContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body for a finished regular login: replaces the current screen with search.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onLoginFragmentLogin$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class LoginContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((LoginContinuation)create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            LoginContinuation loginContinuation = new LoginContinuation(completion);
            return loginContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.j(R.id.container, new SearchFragment());
            transaction.f();
            return Unit.INSTANCE;
        }

        LoginContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body for opening SAML login. It keeps the SSO URL from the callback so the URL is still
     * available when the body runs.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onLoginFragmentSamlLogin$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SamlLoginContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        private final String ssoUrl;

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SamlLoginContinuation) create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        // create passes ssoUrl on, so each fresh instance still knows which URL to open.
        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SamlLoginContinuation samlLoginContinuation = new SamlLoginContinuation(ssoUrl, completion);
            return samlLoginContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            String url = ssoUrl;
            Intrinsics.e(url, "url");
            Fragment fragment = new SamlLoginFragment();
            // The URL travels in the fragment's arguments under "saml_sso_url". Arguments survive
            // fragment recreation, which a constructor value would not.
            Bundle bundle = new Bundle();
            bundle.putString("saml_sso_url", url);
            fragment.setArguments(bundle);
            transaction.j(R.id.container, fragment);
            transaction.f();
            return Unit.INSTANCE;
        }

        SamlLoginContinuation(String ssoUrl, Continuation completion) {
            super(2, completion);
            this.ssoUrl = ssoUrl;
        }
    }

    /**
     * Body for a successful SAML login: replaces the SAML screen with search.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSamlLoginFragmentLogin$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SamlLoginFragmentContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SamlLoginFragmentContinuation) create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SamlLoginFragmentContinuation samlLoginFragmentContinuation = new SamlLoginFragmentContinuation(completion);
            return samlLoginFragmentContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.j(R.id.container, new SearchFragment());
            transaction.f();
            return Unit.INSTANCE;
        }

        SamlLoginFragmentContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body for a SAML error: replaces the SAML screen with login.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSamlLoginFragmentError$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SamlErrorContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SamlErrorContinuation) create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SamlErrorContinuation samlErrorContinuation = new SamlErrorContinuation(completion);
            return samlErrorContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.j(R.id.container, new LoginFragment());
            transaction.f();
            return Unit.INSTANCE;
        }

        SamlErrorContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body for logout: shows login once onLogout has cleared cookies and stored sign-in state.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSearchFragmentLogout$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SearchLogoutContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SearchLogoutContinuation)create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SearchLogoutContinuation searchLogoutContinuation = new SearchLogoutContinuation(completion);
            return searchLogoutContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.j(R.id.container, new LoginFragment());
            transaction.f();
            return Unit.INSTANCE;
        }

        SearchLogoutContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body for leaving the SAML flow: returns to the login screen.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSamlLoginFragmentDone$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SamlDoneContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        @Override
        public final Object invoke(Object p1, Object p2) {
            return ((SamlDoneContinuation)create(p1, (Continuation<?>)p2)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.e(completion, "completion");
            SamlDoneContinuation samlDoneContinuation = new SamlDoneContinuation(completion);
            return samlDoneContinuation;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            d.c.a.c.a.D(result);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.j(R.id.container, new LoginFragment());
            transaction.f();
            return Unit.INSTANCE;
        }

        SamlDoneContinuation(Continuation completion) {
            super(2, completion);
        }
    }
}
