/*
 * Drops every cached response of the given API client class, so the next cached read for that
 * class finds nothing; the activity passed in is not kept.
 */
package com.dorritor.ja.catalogue.helpers.refresh;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.http.client.ApiClient;

/**
 * Makes the data of one API client fresh: its cached responses are dropped, so the next read
 * goes to the server.
 */
public class ClientRefresher {

    public ClientRefresher(@Nullable Activity activity) {
    }

    public void refresh(@NonNull Class<?> apiClientClass) {
        ApiClient.clearCache(apiClientClass);
    }
}
