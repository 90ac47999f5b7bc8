/*
 * A hook that may answer a request in place of the network. Returning null lets the request go
 * ahead; a returned response goes to onSuccess or onError according to its own code and body.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Called by ApiClient just before sending; a non-null result stops the request and goes to the
 * listeners' onError instead.
 */
public interface InterceptBeforeHttpRequestListener<R> {
    @Nullable
    R intercept(@NonNull ApiClient<?> client);
}
