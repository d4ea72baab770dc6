/*
 * Pairs a parsed payload with the HTTP status code it arrived with, and judges success from that
 * code alone.
 */
package com.dranevel.guru.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ApiResponse<T> {

    private final T data;
    @Nullable
    private final Integer code;

    public ApiResponse(@NotNull ResultStatus status, T data, @Nullable Integer code) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.data = data;
        this.code = code;
    }

    public final T getData() {
        return this.data;
    }

    @Nullable
    public final Integer getCode() {
        return this.code;
    }

    // True unless the response carried HTTP status 200.
    public final boolean isUnsuccessful() {
        Integer code = this.code;
        // A null code counts as failure, and so do codes such as 201 or 404.
        return code == null || code != 200;
    }
}
