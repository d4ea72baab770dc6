package com.dranevel.guru.network;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.model.ReloginRequest;
import com.dranevel.guru.model.ResultStatus;

import org.jetbrains.annotations.NotNull;

import f.m.b.Intrinsics;

import g.MediaType;
import g.Request;
import g.RequestBody;
import g.Response;
import g.ResponseBody;

import java.net.URLDecoder;

public final class AuthService extends BaseApi {

    @NotNull
    public final ApiResponse<GAuthResult> renewLogin(@NotNull String email, @NotNull String reloginToken) {
        // URLDecoder.decode declares a checked exception, so the whole body sits in a try that
        // rethrows it without a throws clause.
        try {
            ResultStatus errorStatus = ResultStatus.ERROR;
            Intrinsics.e(email, "email");
            Intrinsics.e(reloginToken, "reloginToken");
            String decodedEmail = URLDecoder.decode(email, "UTF-8");
            Intrinsics.d(decodedEmail, "URLDecoder.decode(email, \"UTF-8\")");
            ReloginRequest body = new ReloginRequest(decodedEmail, reloginToken);
            String json = getGson().f(body);
            RequestBody requestBody = RequestBody.c(MediaType.c("application/json; charset=utf-8"), json);
            Request.Builder builder = new Request.Builder();
            builder.h(getBaseUrl() + "/user/auth");
            builder.f("POST", requestBody);
            builder.a("origin", getOrigin());
            builder.a("X-Guru-Application", "guru-android-client");
            Request request = builder.b();

            ApiResponse<GAuthResult> result;
            // Failures during the call are turned into an ERROR result here, not thrown, so
            // callers only need to check the result.
            try {
                Response response = getClient().k(request).c();
                Intrinsics.d(response, "response");
                if (response.u()) {
                    ResponseBody responseBody = response.c();
                    // A missing body is passed on as null rather than failing.
                    String responseJson = responseBody != null ? responseBody.r() : null;
                    GAuthResult authResult = getGson().b(responseJson, GAuthResult.class);
                    result = new ApiResponse<>(ResultStatus.SUCCESS, authResult, response.k());
                } else {
                    // A failed HTTP reply keeps the server's status code so callers can tell one
                    // failure from another.
                    result = new ApiResponse<>(errorStatus, null, response.k());
                }
            } catch (Exception e) {
                j.a.a.c(e);
                // Exceptions give no HTTP status, so 500 is reported instead.
                result = new ApiResponse<>(errorStatus, null, 500);
            }
            return result;
        } catch (Throwable t) {
            // Failures before the call, such as decoding, leave the method unchanged, unlike
            // failures during the call.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
