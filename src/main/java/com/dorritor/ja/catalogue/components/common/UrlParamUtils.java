/*
 * Drops a single query parameter from a URL string.
 */
package com.dorritor.ja.catalogue.components.common;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public final class UrlParamUtils {

    private UrlParamUtils() {
    }

    /** The url without query parameter name; the url unchanged when it has none. */
    @NonNull
    public static String removeParam(@NonNull String url, @NonNull String name) {
        final Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            // mailto:, market: and the like have no query to remove from
            return url;
        }
        final Uri removed = WebSchemeHandler.removeQueries(uri, name);
        // When removeQueries hands back the same Uri object, the original string is returned
        // untouched, keeping its exact formatting.
        return removed == uri ? url : removed.toString();
    }
}
