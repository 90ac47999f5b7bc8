/*
 * Holds an immutable name and value pair that subclasses hand to ApiClient.execute as one request
 * element.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One element of ApiClient.execute: a query, form or path parameter, or a RequestOptions entry.
 */
public abstract class RequestParam {
    private final String mName;
    private final Object mValue;

    /**
     * Only the name must be non-null; the value is kept exactly as given, null included.
     */
    protected RequestParam(@NonNull String name, @Nullable Object value) {
        mName = name;
        mValue = value;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }
}
