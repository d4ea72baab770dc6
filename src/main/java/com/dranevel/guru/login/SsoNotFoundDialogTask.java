/*
 * Coroutine body that shows an alert built from the SSO email request error strings, with the
 * captured email inserted into the message. Its single OK button uses the shared DismissListener,
 * so pressing it only closes the dialog. create and invoke copy the fragment and email into a new
 * task, and invoke runs invokeSuspend at once with Unit, so the dialog is built and shown
 * synchronously within that call.
 */
package com.dranevel.guru.login;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dranevel.guru.R;

import java.util.Locale;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.login.LoginFragment$showSsoAccountNotFoundMessage$1", f = "LoginFragment.kt", l = {}, m = "invokeSuspend")
final class SsoNotFoundDialogTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final String email;
    final LoginFragment fragment;

    SsoNotFoundDialogTask(LoginFragment fragment, String email, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new SsoNotFoundDialogTask(fragment, email, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Context context = this.fragment.getContext();
        // A fragment not attached to a context makes this throw NullPointerException before any
        // dialog is built.
        Intrinsics.checkNotNull(context);
        AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setTitle(R.string.login_sso_email_request_error_title);
        String message = this.fragment.getString(R.string.login_sso_email_request_error_message);
        // Locale.US keeps how the pattern's specifiers render independent of the device locale;
        // the email is the only argument supplied.
        message = String.format(Locale.US, message, this.email);
        // show() both creates and displays the dialog; the builder itself is not kept.
        builder.setMessage(message).setPositiveButton(R.string.login_ok, DismissListener.INSTANCE).show();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        SsoNotFoundDialogTask task = new SsoNotFoundDialogTask(fragment, email, completion);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }
}
