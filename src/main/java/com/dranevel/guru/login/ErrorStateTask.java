/*
 * Coroutine body that puts the login screen into its error state: the login button shows the
 * try-again text, the loading spinner is hidden, and LoginFragment.setLoading receives true.
 * create and invoke each build a fresh task bound to the same fragment and the given completion.
 * invoke runs invokeSuspend at once with Unit, so every view change happens synchronously within
 * that call.
 */
package com.dranevel.guru.login;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dranevel.guru.R;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.login.LoginFragment$handleErrorState$1", f = "LoginFragment.kt", l = {}, m = "invokeSuspend")
final class ErrorStateTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final LoginFragment fragment;

    ErrorStateTask(LoginFragment fragment, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new ErrorStateTask(fragment, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any view is touched.
        ResultKt.throwOnFailure(result);
        Button loginButton = (Button) this.fragment.findCachedView(R.id.btn_login_login);
        Intrinsics.checkNotNullExpressionValue(loginButton, "btn_login_login");
        loginButton.setText(this.fragment.getString(R.string.login_try_again));
        ProgressBar progressBar = (ProgressBar) this.fragment.findCachedView(R.id.pb_loading);
        Intrinsics.checkNotNullExpressionValue(progressBar, "pb_loading");
        // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
        LoginFragment.setLoading(this.fragment, true);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        ErrorStateTask task = new ErrorStateTask(fragment, completion);
        Unit unit = Unit.INSTANCE;
        // Runs the body directly; its return value is dropped and Unit is returned instead.
        task.invokeSuspend(unit);
        return unit;
    }
}
