/*
 * A named value for the query string; the numeric constructor sends decimal text. A query
 * parameter stays in the URL even for POST or PUT clients.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Appended URL-encoded to the query string; a null value is sent empty.
 */
public class QueryParam extends RequestParam {
    public QueryParam(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public QueryParam(@NonNull String name, long value) {
        super(name, String.valueOf(value));
    }
}
