/*
 * Renews a session by posting an email and relogin token as JSON to the API's /user/auth path,
 * using BaseApi's shared client, Gson instance and URLs. The call blocks on the calling thread, so
 * Android's main thread must not run it. HTTP and parsing failures come back as ApiResponse
 * values, not exceptions.
 */
package com.dranevel.guru.network;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.model.ReloginRequest;
import com.dranevel.guru.model.ResultStatus;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.URLDecoder;
import timber.log.Timber;

public final class AuthService extends BaseApi {

    @NotNull
    public final ApiResponse<GAuthResult> renewLogin(@NotNull String email, @NotNull String reloginToken) {
        try {
            Intrinsics.checkNotNullParameter(email, "email");
            Intrinsics.checkNotNullParameter(reloginToken, "reloginToken");
            String decodedEmail = URLDecoder.decode(email, "UTF-8");
            Intrinsics.checkNotNullExpressionValue(decodedEmail, "URLDecoder.decode(email, \"UTF-8\")");
            ReloginRequest body = new ReloginRequest(decodedEmail, reloginToken);
            String json = getGson().toJson(body);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request.Builder builder = new Request.Builder();
            builder.url(getApiUrl() + "/user/auth");
            builder.method("POST", requestBody);
            builder.addHeader("origin", getAppUrl());
            builder.addHeader("X-Guru-Application", "guru-android-client");
            Request request = builder.build();

            ApiResponse<GAuthResult> result;
            try {
                Response response = getClient().newCall(request).execute();
                // isSuccessful accepts any 2xx code, but ApiResponse treats only 200 as success,
                // so a 204 stored here still reads as unsuccessful.
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    String responseJson = responseBody != null ? responseBody.string() : null;
                    GAuthResult authResult = getGson().fromJson(responseJson, GAuthResult.class);
                    result = new ApiResponse<>(ResultStatus.SUCCESS, authResult, response.code());
                } else {
                    // Closing the unread response frees its connection.
                    response.close();
                    result = new ApiResponse<>(ResultStatus.ERROR, null, response.code());
                }
            } catch (Exception e) {
                Timber.e(e);
                // Any exception from the call or the JSON parsing becomes code 500 with no data;
                // the exception is only logged.
                result = new ApiResponse<>(ResultStatus.ERROR, null, 500);
            }
            return result;
        } catch (Throwable t) {
            // Only failures before the request runs, such as a null argument, reach this point,
            // and they are rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
