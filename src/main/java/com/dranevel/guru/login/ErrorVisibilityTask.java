/*
 * Coroutine body that shows or hides the login error message by fading its text view according to
 * the visible flag captured at construction. create and invoke both copy the fragment and flag
 * into a new task. invoke then calls invokeSuspend with Unit immediately, so the fade starts
 * synchronously within the call rather than on a later dispatch.
 */
package com.dranevel.guru.login;

import android.widget.TextView;

import com.dranevel.guru.R;
import com.dranevel.guru.util.ViewAnimations;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.login.LoginFragment$changeErrorMessageVisibility$1", f = "LoginFragment.kt", l = {}, m = "invokeSuspend")
final class ErrorVisibilityTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final LoginFragment fragment;
    final boolean visible;

    ErrorVisibilityTask(LoginFragment fragment, boolean visible, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new ErrorVisibilityTask(fragment, visible, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Propagates a failed resume as an exception instead of starting the fade.
        ResultKt.throwOnFailure(result);
        TextView errorView = (TextView) this.fragment.findCachedView(R.id.tv_login_error);
        // A missing view throws NullPointerException naming tv_login_error rather than failing
        // inside fade.
        Intrinsics.checkNotNullExpressionValue(errorView, "tv_login_error");
        // The view is looked up again on every run, so the fade always targets the fragment's
        // current view.
        ViewAnimations.fade(errorView, this.visible);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Builds a separate task for this completion and runs it at once.
        ErrorVisibilityTask task = new ErrorVisibilityTask(fragment, visible, completion);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }
}
