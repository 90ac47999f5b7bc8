/*
 * Stateless digest helpers: a SHA-256 hex digest of text and a Base64 HMAC-SHA256 signature of a
 * body under a text key. Both encode their text as UTF-8 first, so the same characters give the
 * same bytes on every device.
 */
package com.dorritor.ja.catalogue.components.common;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for device and login hashes, the strings digest and request signatures.
 */
public final class Hashing {

    private Hashing() {
    }

    /** SHA-256 over the UTF-8 bytes of the text (null hashes as ""), in lowercase hexadecimal. */
    @NonNull
    public static String sha256(@Nullable String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Null and "" give the same digest.
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask turns the signed byte into 0..255, so byte -85 prints as "ab" rather
                // than a sign-extended "ffffffab"; the 32-byte hash gives 64 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of the body with the key, Base64 without line wraps. */
    @NonNull
    public static String hmacSha256Base64(@NonNull String body, @NonNull String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key text is used as raw UTF-8 bytes, not decoded from hex or Base64.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps the result on one line with no trailing newline.
            return Base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
