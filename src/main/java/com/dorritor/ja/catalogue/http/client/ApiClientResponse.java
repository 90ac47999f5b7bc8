/*
 * Holds the status code and parsed body of one request. Both are filled in only by the
 * package-level factory, which creates the concrete subclass by reflection and writes the two
 * fields directly, so callers only read them.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A client's result: the HTTP status (or ApiClient.CODE_NO_CONNECTION) and the parsed JSON body.
 * Each XxxResponse subclass fixes the body type B.
 */
public class ApiClientResponse<B> {
    private int mResponseCode;
    private B mResponseBody;

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Never null on success; may be null on error.
     */
    public B getResponseBody() {
        return mResponseBody;
    }

    public boolean isSuccessful() {
        // Example: 204 counts as success, while 304 and CODE_NO_CONNECTION do not.
        return mResponseCode >= 200 && mResponseCode < 300;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    static <R extends ApiClientResponse<?>> R create(@NonNull Class<R> responseClass, int code, @Nullable Object body) {
        try {
            // Each response subclass needs a no-argument constructor; otherwise the reflection
            // error is rethrown as an unchecked exception.
            R response = responseClass.getDeclaredConstructor().newInstance();
            ApiClientResponse<Object> r = (ApiClientResponse<Object>) response;
            r.mResponseCode = code;
            r.mResponseBody = body;
            return response;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
