package com.dorritor.ja.catalogue.models.schemes;

import androidx.annotation.NonNull;

/** The app's link URIs. */
public final class SchemeUri {

    private SchemeUri() {
    }

    /** The same builder as {@link WebSchemeHandler.UrlBuilder}. */
    public static class UrlBuilder extends WebSchemeHandler.UrlBuilder {
        public UrlBuilder(@NonNull String url) {
            super(url);
        }
    }
}
