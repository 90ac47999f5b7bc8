/*
 * Reads query parameter values from a URL string, returning null for every kind of failure.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Reads query parameters of a URL. */
public class UrlQuery {

    @Nullable
    private final Uri mUri;

    public UrlQuery(@Nullable String url) {
        // A null URL is kept as a null Uri, so every lookup returns null.
        mUri = url == null ? null : Uri.parse(url);
    }

    /** The first value of the query parameter, or null when absent or the URL has no query. */
    @Nullable
    public String getParam(@NonNull String name) {
        // Opaque URIs such as mailto: have no query, and Uri.getQueryParameter would throw on
        // them.
        if (mUri == null || mUri.isOpaque()) {
            return null;
        }
        // Any runtime failure while reading the query is reported as an absent value.
        try {
            return mUri.getQueryParameter(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
