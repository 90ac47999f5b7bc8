/*
 * Fixes an ApiClient's response type to ReadChirashiResponse and its method to GET; everything
 * else comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.chirashi;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadChirashiClient extends ApiClient<ReadChirashiResponse> {
    public ReadChirashiClient(@NonNull Context context) {
        super(context, GET);
    }
}
