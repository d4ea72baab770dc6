/*
 * Refreshes the saved sign-in session as the coroutine body that SplashFragment launches, then
 * tells the fragment's listener that the session is ready. The work runs straight through
 * invokeSuspend without suspending: it reads the stored auth result from AuthStorage, asks
 * AuthService to renew it, and writes back only the data of a successful response. The listener is
 * reached through SplashFragment.getListener, so a fragment that has detached meanwhile is
 * skipped.
 */
package com.dranevel.guru.splash;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.model.ResultStatus;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.util.AuthStorage;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

@DebugMetadata(
        c = "com.dranevel.guru.splash.SplashFragment$fetchNewSessionToken$1",
        f = "SplashFragment.kt",
        l = {},
        m = "invokeSuspend"
)
final class FetchSessionTokenCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final SplashFragment fragment;

    FetchSessionTokenCoroutine(SplashFragment fragment, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        // Each invoke builds a fresh instance bound to the same fragment and runs its body once to
        // completion.
        FetchSessionTokenCoroutine coroutine = new FetchSessionTokenCoroutine(this.fragment, completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows the exception if the value handed in carries a failure, so the body never runs
        // on a failed resume.
        ResultKt.throwOnFailure(result);

        if (AuthStorage.getAuthResult() != null) {
            AuthService authService = new AuthService();
            // Storage is read a second time, so a value cleared between the two reads still falls
            // through to the error response below.
            GAuthResult gAuthResult = AuthStorage.getAuthResult();
            ApiResponse<GAuthResult> apiResponse;
            if (gAuthResult != null) {
                apiResponse = authService.renewLogin(gAuthResult.getEmail(), gAuthResult.getReloginToken());
            } else {
                // Stands in a failed response with status 500, so nothing is saved.
                apiResponse = new ApiResponse<>(ResultStatus.ERROR, null, 500);
            }

            if (!apiResponse.isUnsuccessful()) {
                gAuthResult = apiResponse.getData();
                // A successful response must carry data; a null here throws instead of saving
                // null.
                Intrinsics.checkNotNull(gAuthResult);
                AuthStorage.saveAuthResult(gAuthResult);
            }
        }

        SplashFragment.OnSplashFragmentInteractionListener listener = SplashFragment.getListener(this.fragment);
        // The listener is notified whether renewal succeeded, failed or was never attempted.
        if (listener != null) {
            listener.onSessionReady();
        }

        return Unit.INSTANCE;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Continuation coroutine = new FetchSessionTokenCoroutine(this.fragment, completion);
        return (Continuation<Unit>) coroutine;
    }
}
