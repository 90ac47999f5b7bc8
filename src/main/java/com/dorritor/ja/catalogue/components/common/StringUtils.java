/*
 * Normalizes query values into one comparable form.
 */
package com.dorritor.ja.catalogue.components.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /** The canonical form of a query value: null becomes "", otherwise trimmed and lower-cased. */
    @NonNull
    public static String normalize(@Nullable String s) {
        // Example: "  Shoes " becomes "shoes"; Locale.ROOT avoids locale-specific case rules.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
