/*
 * A named value for the form body of a write request. The numeric constructor sends the number as
 * decimal text, e.g. 42 as "42".
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Sent in the application/x-www-form-urlencoded body; a null value is sent empty.
 */
public class FormParam extends RequestParam {
    public FormParam(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public FormParam(@NonNull String name, long value) {
        super(name, String.valueOf(value));
    }
}
