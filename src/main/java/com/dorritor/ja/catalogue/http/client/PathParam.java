/*
 * A named value that becomes an encoded URL path segment; the name itself is never sent.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;

/**
 * Appended as a further URL segment after the client's path, in the order given.
 */
public class PathParam extends RequestParam {
    public PathParam(@NonNull String name, @NonNull String value) {
        super(name, value);
    }
}
