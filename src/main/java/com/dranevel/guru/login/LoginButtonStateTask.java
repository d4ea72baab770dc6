/*
 * Coroutine body that enables or disables the login button from the flag captured at construction,
 * then passes false to LoginFragment.setLoading. create and invoke copy the fragment and flag into
 * a new task. invoke runs invokeSuspend directly with Unit, so both changes happen synchronously,
 * in that order, within the call.
 */
package com.dranevel.guru.login;

import android.widget.Button;

import com.dranevel.guru.R;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.login.LoginFragment$setLoginButtonState$1", f = "LoginFragment.kt", l = {}, m = "invokeSuspend")
final class LoginButtonStateTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final boolean enabled;
    final LoginFragment fragment;

    LoginButtonStateTask(LoginFragment fragment, boolean enabled, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new LoginButtonStateTask(fragment, enabled, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume before the button is touched.
        ResultKt.throwOnFailure(result);
        Button loginButton = (Button) this.fragment.findCachedView(R.id.btn_login_login);
        // Throws NullPointerException naming btn_login_login when the fragment finds no such view.
        Intrinsics.checkNotNullExpressionValue(loginButton, "btn_login_login");
        loginButton.setEnabled(this.enabled);
        // Runs after setEnabled whatever the flag is, so setLoading always receives false from
        // this task.
        LoginFragment.setLoading(this.fragment, false);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        LoginButtonStateTask task = new LoginButtonStateTask(fragment, enabled, completion);
        Unit unit = Unit.INSTANCE;
        // The body's return value is discarded and Unit is returned to the caller.
        task.invokeSuspend(unit);
        return unit;
    }
}
