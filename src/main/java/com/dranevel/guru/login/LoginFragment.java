/*
 * Shows the login form and drives its three sign-in paths. onAttach requires the host to implement
 * OnLoginFragmentInteractionListener, and onCreate builds a Google sign-in client that asks for an
 * email and an ID token. onViewCreated adds text watchers that recompute the login button state
 * and attaches a LoginClickListener to each of three buttons. The Google result comes back through
 * onActivityResult, which passes the token and email to SignInResultCoroutine or, on failure, logs
 * the error and shows a dialog. View lookups share a lazily built cache that is cleared when the
 * view is destroyed.
 */
package com.dranevel.guru.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.dranevel.guru.R;
import com.dranevel.guru.base.BaseFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import timber.log.Timber;

public final class LoginFragment extends BaseFragment {
    /**
     * Set in onAttach, which throws first if the host lacks the interface, so this is non-null
     * from attach onward.
     */
    private OnLoginFragmentInteractionListener listener;
    /**
     * Null until onCreate succeeds, and it stays null if building the options or the client threw
     * there.
     */
    private GoogleSignInClient gsiClient;
    /**
     * Maps view ids to views of the current hierarchy; it is created on the first lookup and
     * emptied in onDestroyView.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Returns true only if both fields hold at least one character, and whitespace counts. For
     * example, email "  " with password "x" is valid, while "a" with an empty password is not.
     * Call it only while the view exists, since the fields it looks up are dereferenced.
     */
    public static final boolean isFormValid(LoginFragment fragment) {
        AppCompatEditText email = (TextInputEditText) fragment.findCachedView(R.id.et_login_email);
        int length = String.valueOf(email.getText()).length();
        boolean valid = false;
        if (length > 0) {
            AppCompatEditText password = (TextInputEditText) fragment.findCachedView(R.id.et_login_password);
            if (String.valueOf(password.getText()).length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Posts to the main dispatcher, so callers may run on any thread; the flag is passed unchanged
     * to ErrorVisibilityTask.
     */
    public static final void setLoading(LoginFragment fragment, boolean loading) {
        BuildersKt.launch(fragment, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new ErrorVisibilityTask(fragment, loading, null));
    }

    /**
     * Called on every keystroke in either field with the result of isFormValid; the change is
     * posted to the main dispatcher through LoginButtonStateTask.
     */
    public static final void updateLoginButton(LoginFragment fragment, boolean enabled) {
        BuildersKt.launch(fragment, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new LoginButtonStateTask(fragment, enabled, null));
    }

    /**
     * Runs the dialog in a coroutine on the main dispatcher, so it can be triggered from any
     * thread, including through triggerGoogleSsoFailed.
     */
    private final void showGoogleSsoFailedDialog() {
        // A suspend lambda of arity 2 whose body is invokeSuspend. It never suspends, so invoke
        // builds a fresh instance, runs it at once and returns Unit.
        @DebugMetadata(c = "com.dranevel.guru.login.LoginFragment$googleSsoFailed$1", f = "LoginFragment.kt", l = {}, m = "invokeSuspend")
        final class ShowFailedDialogBlock extends SuspendLambda
                implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
            @Override
            public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
                ShowFailedDialogBlock block = new ShowFailedDialogBlock(completion);
                Unit unit = Unit.INSTANCE;
                block.invokeSuspend(unit);
                return unit;
            }

            ShowFailedDialogBlock(Continuation completion) {
                super(2, completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                return (Continuation<Unit>) (Continuation) new ShowFailedDialogBlock(completion);
            }

            @Override
            public final Object invokeSuspend(Object result) {
                ResultKt.throwOnFailure(result);
                // The context is read when the block runs on the main thread, not at launch time.
                Context context = LoginFragment.this.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.login_google_request_error_title);
                builder.setMessage(R.string.login_google_request_error_message);
                // The OK button needs no action, because AlertDialog dismisses itself when a
                // button is pressed.
                builder.setPositiveButton(R.string.login_ok, NoOpDialogClickListener.INSTANCE);
                builder.show();
                return Unit.INSTANCE;
            }
        }
        BuildersKt.launch(this, Dispatchers.getMain(), CoroutineStart.DEFAULT, new ShowFailedDialogBlock(null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Google sign-in intent
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in did not succeed, which sends control
                // to the catch block.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String email = "";
                String idToken;
                // A missing account or token becomes "", and so does a missing email below. For
                // example, an account with an email but no token yields token "" and the real
                // email.
                if (account == null || (idToken = account.getIdToken()) == null) {
                    idToken = "";
                }
                if (account != null) {
                    String accountEmail = account.getEmail();
                    if (accountEmail != null) {
                        email = accountEmail;
                    }
                }
                // Copies the values into locals that are never reassigned, because the lambda can
                // capture only effectively final variables and email was reassigned above.
                String signInToken = idToken;
                String signInEmail = email;
                // EmptyCoroutineContext adds nothing, so this runs in the fragment scope's own
                // context, unlike the dialog paths that force the main dispatcher.
                BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, completion) -> new SignInResultCoroutine(this, signInToken, signInEmail).run(completion));
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Timber.e(e);
                // The error is also reported to Crashlytics before the failure dialog is shown.
                FirebaseCrashlytics.getInstance().recordException(e);
                showGoogleSsoFailedDialog();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap<Integer, View> viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public static final GoogleSignInClient getGsiClient(LoginFragment fragment) {
        return fragment.gsiClient;
    }

    public static final OnLoginFragmentInteractionListener getListener(LoginFragment fragment) {
        return fragment.listener;
    }

    public static final void triggerGoogleSsoFailed(LoginFragment fragment) {
        fragment.showGoogleSsoFailedDialog();
    }

    /**
     * Called by the login coroutines, off the main thread, once the login result is stored.
     */
    public final void onLoginSuccess() {
        Timber.d("onLoginSuccess()");
    }

    @Override
    public void clearViewCache() {
        HashMap<Integer, View> viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Returns the cached view; otherwise it searches the root view and caches the result. With no
     * root view it returns null without caching anything. An id missing from the layout caches
     * null, so that id is searched again on every call.
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(viewId);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here guarantees that listener is set for the rest of the fragment's life.
        if (!(context instanceof OnLoginFragmentInteractionListener)) {
            throw new RuntimeException(context + " must implement OnLoginFragmentInteractionListener");
        }
        listener = (OnLoginFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
        // Enable the Google Sign-In option.
        try {
            // Starts from the default sign-in options; requestIdToken is what lets getIdToken in
            // onActivityResult return a token.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            builder.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
            GoogleSignInOptions gsiOptions = builder.build();
            Context context = getContext();
            gsiClient = GoogleSignIn.getClient(context, gsiOptions);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery.
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextInputEditText) findCachedView(R.id.et_login_email)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers share this body, so editing either field re-checks both fields.
                LoginFragment fragment = LoginFragment.this;
                LoginFragment.updateLoginButton(fragment, LoginFragment.isFormValid(fragment));
            }
        });
        ((TextInputEditText) findCachedView(R.id.et_login_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LoginFragment fragment = LoginFragment.this;
                LoginFragment.updateLoginButton(fragment, LoginFragment.isFormValid(fragment));
            }
        });
        ((Button) findCachedView(R.id.btn_login_login)).setOnClickListener(new LoginClickListener(0, this));
        ((Button) findCachedView(R.id.btn_login_sign_in_with_google))
                .setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(R.drawable.common_google_signin_btn_icon_dark), null, null, null);
        ((Button) findCachedView(R.id.btn_login_sign_in_with_google)).setOnClickListener(new LoginClickListener(1, this));
        ((Button) findCachedView(R.id.btn_login_sso_login)).setOnClickListener(new LoginClickListener(2, this));
    }

    /** Communicate messages from fragment to holding activity */
    public interface OnLoginFragmentInteractionListener {
        void onLoginFragmentLogin();

        void onLoginFragmentSamlLogin(String ssoUrl);
    }
}
