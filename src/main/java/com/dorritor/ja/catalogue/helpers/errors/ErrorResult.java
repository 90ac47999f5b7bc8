/*
 * An immutable pair of an HTTP status code and an error body of any type. Both are set once in the
 * constructor and only read afterwards; the body may be null.
 */
package com.dorritor.ja.catalogue.helpers.errors;

import androidx.annotation.Nullable;

/**
 * A failed API call as its callback saw it: the HTTP status code and the decoded error body.
 */
public class ErrorResult<T> {

    private final int statusCode;
    @Nullable
    private final T errorData;

    public ErrorResult(int statusCode, @Nullable T errorData) {
        this.statusCode = statusCode;
        this.errorData = errorData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public T getErrorData() {
        return errorData;
    }
}
