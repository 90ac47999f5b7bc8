/*
 * Supplies one shared empty parameter that execute recognises by identity and skips, so callers
 * can fill an optional slot without building a real parameter.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;

/**
 * Placeholder for a left-out optional parameter; ApiClient.execute skips it.
 */
public final class ParamUtils {
    static final RequestParam EMPTY = new RequestParam("", null) {
    };

    private ParamUtils() {
    }

    @NonNull
    public static RequestParam empty() {
        return EMPTY;
    }
}
