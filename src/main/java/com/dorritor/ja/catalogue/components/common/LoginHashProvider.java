/*
 * Chooses a per-device login hash by SDK level: on Android O (API 26) and newer it is the SHA-256
 * of ANDROID_ID; below that it is the hash stored under uqapp_login_hash, or the SHA-256 of a
 * random UUID when none is stored.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class LoginHashProvider {
    protected enum HashType {
        UUID,
        ANDROID_ID,
    }

    private String getAndroidIdHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Hashing.sha256(androidId);
    }

    private String getOrCreateLoginHash(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        String loginHash = appPreferences.getString("uqapp_login_hash", null);
        if (!TextUtils.isEmpty(loginHash)) {
            return loginHash;
        }
        // The generated hash is not saved here, so each call without a stored value returns a
        // different hash.
        return Hashing.sha256(UUID.randomUUID().toString());
    }

    private HashType getHashType(Context context) {
        HashType type = HashType.UUID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = HashType.ANDROID_ID;
        }
        // The message string is built even though Logger discards it.
        Logger.logVerbose("LoginHashType", "getType " + type);
        return type;
    }

    public String getLoginHash(Context context) {
        HashType type = this.getHashType(context);
        if (type == HashType.UUID) {
            return this.getOrCreateLoginHash(context);
        } else if (type == HashType.ANDROID_ID) {
            return this.getAndroidIdHash(context);
        } else {
            return null;
        }
    }

}
