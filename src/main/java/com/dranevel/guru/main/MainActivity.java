/*
 * Routes the user among splash, login, SAML login and search screens by replacing whatever
 * fragment occupies R.id.container. onCreate starts with the splash fragment, and each fragment
 * callback logs, then launches a coroutine on the main dispatcher with the activity itself as the
 * CoroutineScope. Each coroutine body is a small inner SuspendLambda whose invokeSuspend commits
 * one replace transaction and returns at once, since it has no suspension point. The splash
 * callback alone branches, on whether AuthStorage holds an auth result. Logout also clears WebView
 * cookies, blanks the stored "authResult" preference and signs out of Google before showing login.
 */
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
import com.dranevel.guru.saml.SamlLoginFragment;
import com.dranevel.guru.search.SearchFragment;
import com.dranevel.guru.splash.SplashFragment;
import com.dranevel.guru.util.AuthStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.ResultKt;
import timber.log.Timber;

/**
 * Hosts the app's fragments and swaps them in response to their callbacks.
 */
public final class MainActivity extends BaseActivity implements SplashFragment.OnSplashFragmentInteractionListener, LoginFragment.OnLoginFragmentInteractionListener, SamlLoginFragment.SamlLoginListener, SearchFragment.OnSearchInteractionListener {

    /**
     * Returns to the login screen; the swap runs in SamlDoneContinuation, not here, so this
     * callback returns before the transaction is committed.
     */
    @Override
    public void onNavigateBack() {
        Timber.d("onSamlLoginFragmentDone()");
        // Passing null as the completion is fine because launch calls create with its own
        // completion, and create builds a fresh instance from that.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SamlDoneContinuation(null));
    }

    @Override
    public void onLogout() {
        Timber.d("onSearchFragmentLogout()");
        // Clear all stored cookies
        if (Build.VERSION.SDK_INT >= 22) {
            // On API 22 and later, removeAllCookies is given a null callback, so removal is not
            // awaited; flush then writes the cookie store to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // Older devices need a CookieSyncManager created for the application context; the
            // removals run between startSync and stopSync, and the final sync pushes them to
            // storage.
            CookieSyncManager syncManager = CookieSyncManager.createInstance(GuruApp.requireInstance());
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
        // commit writes synchronously, so the blank value is stored before the login screen is
        // shown; the key is overwritten with an empty string rather than removed.
        PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance()).edit().putString("authResult", "").commit();
        String idp_ClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
        // The Google client is rebuilt with email and ID token options on each logout, only to
        // call signOut on it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(idp_ClientID).build();
        // signOut returns a Task that is not awaited, so the switch to login below may happen
        // before the Google sign-out finishes.
        GoogleSignIn.getClient(GuruApp.requireInstance(), gso).signOut();
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SearchLogoutContinuation(null));
    }

    @Override
    public void onLoginFragmentLogin() {
        Timber.d("onLoginFragmentLogin()");
        // Opens the search screen directly; no stored auth result is checked on this path.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LoginContinuation(null));
    }

    @Override
    public void onLoginFragmentSamlLogin(String ssoUrl) {
        // Fails fast with a null-parameter exception before the URL is logged or captured by the
        // coroutine.
        Intrinsics.checkNotNullParameter(ssoUrl, "ssoUrl");
        Timber.d("onLoginFragmentSamlLogin(" + ssoUrl + ')');
        // The URL is copied into the coroutine object so that create can pass it on to the fresh
        // instance launch runs.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SamlLoginContinuation(ssoUrl, null));
    }

    @Override
    public void onLoginFinished() {
        Timber.d("onSamlLoginFragmentLogin()");
        // A finished SAML login leads to the search screen, the same destination as a plain login.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SamlLoginFragmentContinuation(null));
    }

    @Override
    public void onLoginFailed() {
        Timber.d("onSamlLoginFragmentError()");
        // A failed SAML login leads back to the login screen, with nothing stored or cleared here.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SamlErrorContinuation(null));
    }

    @Override
    public void onSessionReady() {
        Timber.d("onSplashFragmentLoaded()");
        // The splash fragment calls this when it is ready; the choice between search and login is
        // made later, inside SplashContinuation.
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SplashContinuation(null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
        setContentView(R.layout.main_activity);
        // Runs on every creation, including one with a saved state, so the splash fragment
        // replaces any fragment the manager restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, new SplashFragment());
        transaction.commit();
    }

    /**
     * Body of the splash-ready coroutine. Like the other inner classes it is non-static, so its
     * getSupportFragmentManager calls reach the enclosing activity.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onSplashFragmentLoaded$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SplashContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        // Builds a fresh instance through create and runs it with Unit as the resumed value; the
        // scope argument is not used.
        @Override
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SplashContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            // create ignores value, which is where the scope would arrive, and only needs a
            // non-null completion.
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new SplashContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            FragmentTransaction transaction;
            BaseFragment fragment;
            // Rethrows if the coroutine was resumed with a failure result; with Unit as input it
            // passes through.
            ResultKt.throwOnFailure(result);
            // A non-null auth result sends the user to search, and null sends them to login. Each
            // branch begins its own transaction; the shared replace and commit below apply the
            // chosen fragment.
            if(AuthStorage.getAuthResult() != null) {
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = new SearchFragment();
            }else{
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = new LoginFragment();
            }
            transaction.replace(R.id.container, fragment);
            transaction.commit();
            return Unit.INSTANCE;
        }

        SplashContinuation(Continuation completion) {
            // The 2 is the arity of Function2, matching the scope and continuation parameters of
            // invoke.
            super(2, completion);
        }
    }

    /**
     * Body of the plain-login coroutine; it always shows the search screen.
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
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((LoginContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new LoginContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            // No suspension happens after this check, so invokeSuspend returns Unit at once and
            // the coroutine completes in a single step.
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new SearchFragment());
            transaction.commit();
            return Unit.INSTANCE;
        }

        LoginContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body of the SAML login coroutine; it carries the SSO URL given to the callback.
     */
    @DebugMetadata(
            c = "com.dranevel.guru.main.MainActivity$onLoginFragmentSamlLogin$1",
            f = "MainActivity.kt",
            l = {

            },
            m = "invokeSuspend"
    )
    final class SamlLoginContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

        // Set only by the constructor, and copied into each instance create builds.
        private final String ssoUrl;

        @Override
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SamlLoginContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            // Passes the stored URL along, otherwise the launched instance would lose it.
            return (Continuation) new SamlLoginContinuation(ssoUrl, completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            String url = ssoUrl;
            // Checks the URL again just before it is placed in the fragment arguments.
            Intrinsics.checkNotNullParameter(url, "url");
            Fragment fragment = new SamlLoginFragment();
            Bundle bundle = new Bundle();
            // SamlLoginFragment receives the URL under the "saml_sso_url" argument key, so the key
            // must match whatever that fragment reads.
            bundle.putString("saml_sso_url", url);
            fragment.setArguments(bundle);
            transaction.replace(R.id.container, fragment);
            transaction.commit();
            return Unit.INSTANCE;
        }

        SamlLoginContinuation(String ssoUrl, Continuation completion) {
            super(2, completion);
            this.ssoUrl = ssoUrl;
        }
    }

    /**
     * Body of the SAML-success coroutine; it shows the search screen.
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
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SamlLoginFragmentContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new SamlLoginFragmentContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new SearchFragment());
            transaction.commit();
            return Unit.INSTANCE;
        }

        SamlLoginFragmentContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body of the SAML-failure coroutine; it shows the login screen.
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
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SamlErrorContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new SamlErrorContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new LoginFragment());
            transaction.commit();
            return Unit.INSTANCE;
        }

        SamlErrorContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body of the logout coroutine; the cookie, preference and Google sign-out work has already
     * been started by onLogout before this runs.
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
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SearchLogoutContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new SearchLogoutContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new LoginFragment());
            transaction.commit();
            return Unit.INSTANCE;
        }

        SearchLogoutContinuation(Continuation completion) {
            super(2, completion);
        }
    }

    /**
     * Body of the back-navigation coroutine; it shows the login screen, the same as SAML failure
     * and logout.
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
        public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
            return ((SamlDoneContinuation) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            Intrinsics.checkNotNullParameter(completion, "completion");
            return (Continuation) new SamlDoneContinuation(completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new LoginFragment());
            transaction.commit();
            return Unit.INSTANCE;
        }

        SamlDoneContinuation(Continuation completion) {
            super(2, completion);
        }
    }
}
