/*
 * Keeps one process-wide map from cache key to successful response. Only code in this package can
 * read or write entries, through get and put. Other code can only test for entries or drop them.
 * Entries stay until clear or clearAll removes them.
 */
package com.dorritor.ja.catalogue.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The successful responses of all clients, kept per client class and request (URL and form body)
 * for the life of the process.
 */
public final class ResponseCache {
    private static final ResponseCache INSTANCE = new ResponseCache();
    /**
     * A ConcurrentHashMap lets clients on different threads read and write without a lock. It
     * rejects null keys, which is why get and isAvailable test for null first.
     */
    private final Map<String, ApiClientResponse<?>> mEntries = new ConcurrentHashMap<>();

    private ResponseCache() {
    }

    @NonNull
    public static ResponseCache getInstance() {
        return INSTANCE;
    }

    /**
     * True if a response is cached for the client's last request.
     */
    public boolean isAvailable(@NonNull ApiClient<?> client) {
        String key = client.getCacheKey();
        return key != null && mEntries.containsKey(key);
    }

    @Nullable
    ApiClientResponse<?> get(@Nullable String key) {
        return key == null ? null : mEntries.get(key);
    }

    void put(@NonNull String key, @NonNull ApiClientResponse<?> response) {
        mEntries.put(key, response);
    }

    /**
     * Drops every cached response of one client class, so its next request goes to the network.
     */
    public void clear(@NonNull Class<?> clientClass) {
        // The trailing space ends the class name. Clearing com.a.FooClient matches a key starting
        // "com.a.FooClient " but not one starting "com.a.FooClientV2 ".
        String prefix = clientClass.getName() + " ";
        // The key-set iterator of a ConcurrentHashMap supports remove and does not throw when
        // other threads change the map meanwhile.
        for (Iterator<String> it = mEntries.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }

    public void clearAll() {
        mEntries.clear();
    }
}
