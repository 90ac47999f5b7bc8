/*
 * Keeps one LoginHashProvider for the whole process behind a singleton. prepare always swaps in a
 * new instance, while getHasher returns the current one and creates it if prepare has not run yet.
 * Both methods are synchronized on the singleton, so a reload never interleaves with a read.
 */
package com.dorritor.ja.catalogue.core;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.common.LoginHashProvider;

/**
 * Holds the LoginHashProvider that computes the login hash sent at startup.
 */
public final class DeviceHashProvider {

    private static final DeviceHashProvider sInstance = new DeviceHashProvider();

    private LoginHashProvider hasher;

    private DeviceHashProvider() {
    }

    @NonNull
    public static DeviceHashProvider getInstance() {
        return sInstance;
    }

    /** Creates a fresh provider (on initialisation and after a content reload). */
    public synchronized void prepare() {
        hasher = new LoginHashProvider();
    }

    @NonNull
    public synchronized LoginHashProvider getHasher() {
        if (hasher == null) {
            hasher = new LoginHashProvider();
        }
        return hasher;
    }
}
