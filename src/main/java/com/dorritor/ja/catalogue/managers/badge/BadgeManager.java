/*
 * Holds badge texts per key in a singleton and announces each change through a local broadcast.
 * register must run first: it sets the context the broadcast needs and rebuilds the map. Until
 * then, changes are stored but not announced. Every map access is guarded by the map's own
 * monitor, and the broadcast is sent after that lock is released.
 */
package com.dorritor.ja.catalogue.managers.badge;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.ja.catalogue.components.common.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Badge texts by key (the scheme host of the screen, e.g. "message"). Every change is announced
 * with the local broadcast "update_menu".
 */
public final class BadgeManager {

    public enum BadgeType {
        /** A "new" mark; the count is not used. */
        NEW_MARK,
        /** The count as text. */
        NUMBER,
    }

    private static final String NEW_MARK_TEXT = "N";
    private static final BadgeManager sInstance = new BadgeManager();

    /**
     * Every read and write goes through synchronized (badges).
     */
    private final Map<String, String> badges = new HashMap<>();
    private volatile Context appContext;

    private BadgeManager() {
    }

    @NonNull
    public static BadgeManager getInstance() {
        return sInstance;
    }

    /** Keeps the context and restores the message mark from the unread count a push stored. */
    public void register(@NonNull Context context) {
        appContext = context.getApplicationContext();
        synchronized (badges) {
            badges.clear();
            // Only the message key is restored; the clear above drops every other badge set before
            // this register call. register itself sends no broadcast.
            if (new AppPreferences(appContext).getInt("unread_message_count", 0) > 0) {
                badges.put("message", NEW_MARK_TEXT);
            }
        }
    }

    /** Sets the badge text of key; null clears it. */
    public void setBadge(@NonNull String key, @Nullable String text) {
        synchronized (badges) {
            if (text == null) {
                badges.remove(key);
            } else {
                badges.put(key, text);
            }
        }
        // Sent even when nothing changed, for example when removing a key that was absent.
        notifyChanged();
    }

    public void setBadge(@NonNull String key, @NonNull BadgeType type, int count) {
        // NUMBER with count 12 gives "12", and with count 0 gives "0", which is kept rather than
        // cleared. NEW_MARK gives "N" whatever the count.
        setBadge(key, type == BadgeType.NEW_MARK ? NEW_MARK_TEXT : String.valueOf(count));
    }

    @Nullable
    public String getBadgeText(@NonNull String key) {
        synchronized (badges) {
            return badges.get(key);
        }
    }

    private void notifyChanged() {
        Context context = appContext;
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu"));
        }
    }
}
