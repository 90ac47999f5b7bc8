/*
 * Wraps one SharedPreferences file and adds typed getters and setters for identity, session and UI
 * values, plus an editor that announces saved keys with a local broadcast. The typed save methods
 * write through the wrapped file's own editor, so they send no broadcast; only edits made through
 * edit() of this object do. saveMemberId also wakes threads waiting on LOCK. Reads always go
 * straight to the file, so they see what either path wrote.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import com.dorritor.catalogue.MainApplication;

/**
 * The app's key/value store: a SharedPreferences over one of two files (the current one, or the
 * legacy one kept from an earlier app version), with typed helpers for the identity and session
 * values.
 */
public class AppPreferences implements SharedPreferences {

    /** Waiters for the member id wait on this; whoever stores the member id notifies it. */
    public static final Object LOCK = new Object();

    /**
     * Chooses which file an instance opens; two instances can have both files open at once.
     */
    public enum PreferenceFile {
        /** The default file of this app version. */
        Current("app_preferences"),
        /** The legacy file: certificate_id, account_device_id, device_id, message_device_hash, gps_*. */
        Old("preferences");

        final String fileName;

        PreferenceFile(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * These strings are the keys stored in the file; renaming one leaves existing values under the
     * old key unread.
     */
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_DEVICE_HASH = "uqapp_device_hash";
    private static final String KEY_LINKAGE = "linkage";
    private static final String KEY_CHANNEL_UID = "channeluid";
    private static final String KEY_USER_SECRET = "uqapp_user_secret";
    private static final String KEY_ACCOUNT_DELETED = "account_deleted";
    private static final String KEY_WELCOME_COUPON = "welcome_coupon_enabled";
    private static final String KEY_CATALOG_MENU_POSITION = "catalog_menu_position";

    /**
     * The wrapped file; every read and every typed save goes to it directly.
     */
    private final SharedPreferences mPreferences;
    /**
     * Used only for the local broadcasts; the application context is kept where available, so an
     * instance does not hold an activity.
     */
    private final Context mContext;

    /** Opens the current file. A null context falls back to the application. */
    public AppPreferences(@Nullable Context context) {
        this(context, PreferenceFile.Current);
    }

    public AppPreferences(@Nullable Context context, @NonNull PreferenceFile file) {
        final Context ctx = context != null ? context : MainApplication.getInstance();
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = ctx.getSharedPreferences(file.fileName, Context.MODE_PRIVATE);
        // getApplicationContext can return null, and in that case the given context is kept.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** The member number, or 0 when none is stored. */
    public long getMemberId() {
        // 0 stands for no member, so a stored member number of 0 cannot be told apart from none.
        return mPreferences.getLong(KEY_MEMBER_ID, 0L);
    }

    /** Stores the member number and wakes the threads waiting on {@link #LOCK}. */
    public void saveMemberId(long memberId) {
        // apply() updates memory at once and writes to disk later, so a thread woken below already
        // reads the new value; waiters must wait while holding LOCK.
        mPreferences.edit().putLong(KEY_MEMBER_ID, memberId).apply();
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /** The API access token, "" when none. */
    @NonNull
    public String getAccessToken() {
        final String token = mPreferences.getString(KEY_ACCESS_TOKEN, "");
        // Guards against null from getString, so callers always get a string.
        return token != null ? token : "";
    }

    public void saveAccessToken(@Nullable String token) {
        // Null is stored as "", so the key stays present.
        mPreferences.edit().putString(KEY_ACCESS_TOKEN, token != null ? token : "").apply();
    }

    /** The device hash that the first-launch setup writes. */
    public String getDeviceHash() {
        return mPreferences.getString(KEY_DEVICE_HASH, "");
    }

    /** The stored account linkage (as JSON), or null when the account is not linked. */
    @Nullable
    public String getLinkage() {
        return mPreferences.getString(KEY_LINKAGE, null);
    }

    /** Stores the linkage; null (or an empty array) removes it, i.e. the account is unlinked. */
    public void saveLinkage(@Nullable Object linkage) {
        // Only an array counts as empty: new String[0] removes the key, while an empty List is
        // serialised by Gson as "[]" and stored.
        if (linkage == null || (linkage instanceof Object[] && ((Object[]) linkage).length == 0)) {
            mPreferences.edit().remove(KEY_LINKAGE).apply();
        } else {
            mPreferences.edit().putString(KEY_LINKAGE, new Gson().toJson(linkage)).apply();
        }
    }

    public void saveChannelUid(@Nullable String channelUid) {
        // A null value removes the key, as SharedPreferences treats putString with null.
        mPreferences.edit().putString(KEY_CHANNEL_UID, channelUid).apply();
    }

    public void saveUserSecret(@Nullable String userSecret) {
        mPreferences.edit().putString(KEY_USER_SECRET, userSecret).apply();
    }

    @Nullable
    public String getUserSecret() {
        return mPreferences.getString(KEY_USER_SECRET, null);
    }

    public boolean isAccountDeleted() {
        return mPreferences.getBoolean(KEY_ACCOUNT_DELETED, false);
    }

    public void saveAccountDeleted(boolean deleted) {
        mPreferences.edit().putBoolean(KEY_ACCOUNT_DELETED, deleted).apply();
    }

    public boolean isWelcomeCouponEnabled() {
        return mPreferences.getBoolean(KEY_WELCOME_COUPON, false);
    }

    public void saveWelcomeCouponFlag(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_WELCOME_COUPON, enabled).apply();
    }

    /** The last selected home-tab menu page, -1 when none. */
    public int getCatalogMenuPosition() {
        // -1 is the default because 0 is a valid position.
        return mPreferences.getInt(KEY_CATALOG_MENU_POSITION, -1);
    }

    public void saveCatalogMenuPosition(int position) {
        mPreferences.edit().putInt(KEY_CATALOG_MENU_POSITION, position).apply();
    }

    @Override
    public Map<String, ?> getAll() {
        // The remaining SharedPreferences methods pass straight to the wrapped file.
        return mPreferences.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return mPreferences.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return mPreferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    /** Changes saved through this editor are announced with the local broadcast "update_shared_preference". */
    @Override
    public Editor edit() {
        // Each call makes a new editor with its own key list, so the keys of separate edits never
        // mix.
        return new NotifyingEditor(mPreferences.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Hands every change on, and after apply/commit broadcasts the changed keys as "updated_keys". */
    private final class NotifyingEditor implements Editor {
        private final Editor mEditor;
        /**
         * Holds the keys in first-change order, each once; they are sent with the broadcast.
         */
        private final ArrayList<String> mKeys = new ArrayList<>();

        NotifyingEditor(Editor editor) {
            mEditor = editor;
        }

        private Editor changed(String key) {
            // Example: putString("a") and then remove("a") list "a" once.
            if (!mKeys.contains(key)) mKeys.add(key);
            return this;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            mEditor.putString(key, value);
            return changed(key);
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            mEditor.putStringSet(key, values);
            return changed(key);
        }

        @Override
        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return changed(key);
        }

        @Override
        public Editor putLong(String key, long value) {
            mEditor.putLong(key, value);
            return changed(key);
        }

        @Override
        public Editor putFloat(String key, float value) {
            mEditor.putFloat(key, value);
            return changed(key);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return changed(key);
        }

        @Override
        public Editor remove(String key) {
            mEditor.remove(key);
            return changed(key);
        }

        @Override
        public Editor clear() {
            // clear() records no key, so a broadcast after clear lists only the keys that were
            // also put or removed.
            mEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // The broadcast goes out whether or not commit succeeded, and before its result is
            // returned.
            boolean result = mEditor.commit();
            notifyChanged();
            return result;
        }

        @Override
        public void apply() {
            // apply() has updated memory before the broadcast, so receivers that read the file see
            // the new values.
            mEditor.apply();
            notifyChanged();
        }

        private void notifyChanged() {
            Intent intent = new Intent("update_shared_preference");
            // mKeys is not emptied afterwards, so a second apply on the same editor lists the
            // earlier keys again; the copy fixes the list that is sent.
            intent.putStringArrayListExtra("updated_keys", new ArrayList<>(mKeys));
            // A local broadcast stays within this app's process.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
