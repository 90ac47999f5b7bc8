/*
 * Creates an interceptor that checks the device's active network each time a request runs. When
 * none is connected, it answers with a bodiless response of the requested class, so the request
 * never reaches the network.
 */
package com.dorritor.ja.catalogue.http.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * Builds the standard pre-request check: with no network connection the request is not sent and
 * the listeners get a response of the given class with code ApiClient.CODE_NO_CONNECTION.
 */
public final class InterceptorFactory {
    private InterceptorFactory() {
    }

    @NonNull
    public static <R extends ApiClientResponse<?>> InterceptBeforeHttpRequestListener<R> create(@NonNull Context context, @NonNull final Class<R> responseClass) {
        // Only the application context is captured in the returned interceptor.
        final Context appContext = context.getApplicationContext();
        return new InterceptBeforeHttpRequestListener<R>() {
            @Override
            public R intercept(@NonNull ApiClient<?> client) {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing connectivity service counts as no network.
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    return null;
                }
                // The body is null, so deliver always sends this answer to onError.
                return ApiClientResponse.create(responseClass, ApiClient.CODE_NO_CONNECTION, null);
            }
        };
    }
}
