/*
 * Coroutine body that tries to renew a login from web view cookies. It reads the email cookie,
 * uses its value to find a relogin token cookie, and sends both to AuthService.renewLogin. A
 * successful response is saved through AuthStorage and reported to the fragment's listener as
 * finished; an unsuccessful one is reported as failed. When either cookie is missing nothing is
 * called and no listener hears anything. invoke runs invokeSuspend directly with Unit, so
 * renewLogin runs synchronously within that call.
 */
package com.dranevel.guru.saml;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.util.AuthStorage;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(c = "com.dranevel.guru.saml.SamlLoginFragment$handleWebViewCookies$1", f = "SamlLoginFragment.kt", l = {}, m = "invokeSuspend")
final class WebViewCookiesTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final Map<String, String> cookies;
    final SamlLoginFragment fragment;

    WebViewCookiesTask(SamlLoginFragment fragment, Map<String, String> cookies, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.cookies = cookies;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new WebViewCookiesTask(fragment, cookies, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String emailCookie = this.cookies.get("email");
        if (emailCookie != null) {
            // The relogin token cookie is keyed by the email cookie's value
            String reloginToken = this.cookies.get(emailCookie + "_reloginTok");
            // Example: an email cookie of ann means the token key is ann_reloginTok; a missing
            // token ends the task with no listener call.
            if (reloginToken != null) {
                ApiResponse<GAuthResult> response = new AuthService().renewLogin(emailCookie, reloginToken);
                if (!response.isUnsuccessful()) {
                    GAuthResult data = response.getData();
                    // A successful response must carry data; a null here throws
                    // NullPointerException before anything is saved.
                    Intrinsics.checkNotNull(data);
                    AuthStorage.saveAuthResult(data);
                    // The listener is read only after saving, so a null listener leaves the saved
                    // result unreported.
                    SamlLoginFragment.SamlLoginListener listener = this.fragment.getListener();
                    if (listener != null) {
                        listener.onLoginFinished();
                    }
                } else {
                    SamlLoginFragment.SamlLoginListener listener = this.fragment.getListener();
                    if (listener != null) {
                        listener.onLoginFailed();
                    }
                }
            }
        }

        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope value, Continuation<? super Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        WebViewCookiesTask task = new WebViewCookiesTask(fragment, cookies, completion);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }
}
