/*
 * Reads a UTF-8 strings table from a stream or a URL into a map, one entry per line written as two
 * double-quoted strings such as "key" = "value". parseStream feeds each line to parseLine, which
 * calls splitQuotedValue once for the key and again on the leftover text for the value; lines
 * without two quoted strings are skipped. A SHA-256 digest of all accepted pairs is added under
 * Localizable.digest.
 */
package com.dorritor.ja.catalogue.components.common;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public final class StringsParser {

    @NonNull
    public static Map<String, String> parseStream(@NonNull InputStream stream) throws IOException {
        InputStreamReader streamReader;
        try {
            // UTF-8 support is required on every Java platform, so this catch only satisfies the
            // checked exception.
            streamReader = new InputStreamReader(stream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(streamReader);
        Map<String, String> dictionary = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            Pair<String, String> component = parseLine(line);
            if (component != null) {
                // A later line with the same key replaces the earlier value, but both stay in the
                // digest text.
                dictionary.put(component.first, component.second);
                // Digest text is key, tab, value and newline for each accepted line in file order,
                // so line order and duplicates change the digest.
                stringBuilder.append(component.first).append("\t")
                        .append(component.second).append("\n");
            }
        }
        // Put last, so it overrides a parsed key of the same name.
        dictionary.put("Localizable.digest", Hashing.sha256(new String(stringBuilder)));
        return dictionary;
    }

    @NonNull
    public static Map<String, String> loadFromUrlString(@NonNull String url) throws IOException {
        return loadFromUrl(new URL(url));
    }

    @NonNull
    public static Map<String, String> loadFromUrl(@NonNull URL url) throws IOException {
        URLConnection conn = url.openConnection();
        try (InputStream stream = conn.getInputStream()) {
            return parseStream(stream);
        }
    }

    /**
     * Returns the text before the first quote, the unescaped quoted content and the text after the
     * closing quote, or null when there is no opening or no closing quote.
     */
    @Nullable
    public static String[] splitQuotedValue(@NonNull String line) {
        //Find the first quote
        final var idx = line.indexOf('\"');
        if (idx == -1) {
            return null;
        }

        final var key = line.substring(0, idx);

        final var resultBuilder = new StringBuilder();

        final var chars = line.toCharArray();

        // normalState means no escape is pending; inBackslashState means the previous character
        // was an unpaired backslash.
        final var normalState = 1;
        final var inBackslashState = 2;
        var state = normalState;

        var i = idx + 1;

        for (; i < chars.length; i++) {
            final var c = chars[i];

            // An unescaped quote ends the value; an escaped one is kept as a literal quote.
            if (c == '\"') {
                if (state != inBackslashState) {
                    break;
                }
                resultBuilder.append(chars[i]);
                state = normalState;
                continue;
            }

            if (c == '\\') {
                // Two backslashes give one.
                if (state == inBackslashState) {
                    resultBuilder.append('\\');
                    state = normalState;
                } else {
                    state = inBackslashState;
                }
                continue;
            }

            // Escaped "n" becomes a new line
            if (c == 'n') {
                if (state == inBackslashState) {
                    resultBuilder.append('\n');
                    state = normalState;
                } else {
                    resultBuilder.append(chars[i]);
                }
                continue;
            }

            // Any other character is kept as is; after a backslash the backslash is dropped, so \t
            // gives t.
            resultBuilder.append(chars[i]);
            state = normalState;
        }

        // No closing quote found
        if (i >= chars.length) {
            return null;
        }

        final var value = new String(resultBuilder);
        final var remainder = line.substring(i + 1);

        return new String[]{key, value, remainder};
    }

    @Nullable
    private static Pair<String, String> parseLine(@NonNull String line) {
        final var firstPart = splitQuotedValue(line);

        if (firstPart == null) {
            return null;
        }

        // E.g. for the line "a" = "b"; the first call yields content a and leftover = "b"; which
        // this call reduces to content b.
        final var secondPart = splitQuotedValue(firstPart[2]);

        if (secondPart == null) {
            return null;
        }

        return Pair.create(firstPart[1], secondPart[1]);
    }
}
