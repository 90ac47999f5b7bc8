/*
 * A boolean switch read through ApiClient.getOption. In the client code, no_error_dialog turns off
 * the progress dialog while the request runs, and use_cache lets a cached response answer the
 * request.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;

/**
 * A client-side switch passed with the parameters and never sent: "no_error_dialog" (no error
 * dialog on failure) and "use_cache" (answer from the client's response cache when it holds one).
 */
public class RequestOptions extends RequestParam {
    public RequestOptions(@NonNull String key, boolean value) {
        super(key, value);
    }

    @NonNull
    public String getKey() {
        return getName();
    }

    @NonNull
    @Override
    public Boolean getValue() {
        // The cast holds because the only constructor stores a boolean.
        return (Boolean) super.getValue();
    }
}
