/*
 * Keeps a single process-wide table of localized strings, loaded lazily from SharedPreferences on
 * first use and replaced as a whole by save. Every public method is synchronized on the one
 * instance, so readers never see a half-replaced table. setContext should come first; until then
 * the application instance serves as the context. The digest is not stored separately but read
 * from the table's own "Localizable.digest" entry.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.dorritor.catalogue.MainApplication;

/**
 * The app's localizable strings table (parsed by StringsParser), kept across launches with the app
 * version code it was saved for and its digest (the "Localizable.digest" entry).
 */
public class StringResource {

    private static final String FILE = "string_resource";
    private static final String KEY_STRINGS = "strings";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String DIGEST_KEY = "Localizable.digest";

    /**
     * Created eagerly at class load; getInstance always returns this one object.
     */
    private static final StringResource INSTANCE = new StringResource();

    private Context mContext;
    private Map<String, String> mStrings;

    private StringResource() {
    }

    @NonNull
    public static StringResource getInstance() {
        return INSTANCE;
    }

    public synchronized void setContext(@NonNull Context context) {
        // The application context is kept where available, so no Activity is held by this
        // long-lived singleton.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The app version code the table was saved with, 0 when none. */
    public synchronized int getVersionCode() {
        // Read straight from preferences on each call, not cached.
        return prefs().getInt(KEY_VERSION_CODE, 0);
    }

    /** The digest of the saved table, "" when none. */
    @NonNull
    public synchronized String getDigest() {
        // The digest lives inside the table, so a table saved without that entry reports "".
        final String digest = strings().get(DIGEST_KEY);
        return digest != null ? digest : "";
    }

    /** The localized text for a key, or null when the table has none. */
    @Nullable
    public synchronized String get(@Nullable String key) {
        return key == null ? null : strings().get(key);
    }

    /** Replaces the whole table and records the version code. */
    public synchronized void save(@NonNull Map<String, String> strings, int versionCode) {
        // A copy is taken, so later changes to the caller's map do not alter the table.
        mStrings = new HashMap<>(strings);
        // apply writes asynchronously; readers in this process already see the new table through
        // mStrings.
        prefs().edit()
                .putString(KEY_STRINGS, new Gson().toJson(mStrings))
                .putInt(KEY_VERSION_CODE, versionCode)
                .apply();
    }

    @NonNull
    private Map<String, String> strings() {
        // The table is read from preferences once and then served from memory; only save replaces
        // it.
        if (mStrings == null) {
            final String json = prefs().getString(KEY_STRINGS, null);
            Map<String, String> map = null;
            if (json != null) {
                // Malformed JSON makes Gson throw, and the exception leaves the calling method.
                map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            }
            // Stored JSON that parses to null, or no stored JSON, yields an empty, unmodifiable
            // map.
            mStrings = map != null ? map : Collections.<String, String>emptyMap();
        }
        return mStrings;
    }

    @NonNull
    private SharedPreferences prefs() {
        // Falls back to the application instance when setContext has not been called.
        final Context context = mContext != null ? mContext : MainApplication.getInstance();
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
