/*
 * Identifies bridge calls by their scheme alone, and names the called service after the URL's
 * host.
 */
package com.dorritor.ja.catalogue.ui.externallink;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Which web-view URLs are calls to the app rather than pages: bridge calls have the form
 * {@code appbridge://<service>?<parameters>[&callback=<JavaScript function>]}.
 */
public class ExternalLinkPolicy {

    public static final String BRIDGE_SCHEME = "appbridge";

    public ExternalLinkPolicy() {
    }

    /** The service a bridge URL calls, or null when the URL is not a bridge call. */
    @Nullable
    public String getServiceName(@NonNull Uri uri) {
        // The scheme must match exactly. For appbridge:ready, which has no "//", getHost is null,
        // so it is not treated as a bridge call.
        if (!BRIDGE_SCHEME.equals(uri.getScheme())) return null;
        return uri.getHost();
    }
}
