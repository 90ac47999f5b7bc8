/*
 * Defines the two callbacks an ApiClient uses to report one request's outcome.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;

/**
 * Receives a client's result on the main thread: onSuccess for 2xx, onError for anything else
 * (the response is never null; its body may be).
 */
public interface ResponseListener<R> {
    void onSuccess(@NonNull R response);

    void onError(@NonNull R response);
}
