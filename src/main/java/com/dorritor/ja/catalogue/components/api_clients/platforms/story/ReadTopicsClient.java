/*
 * Sets ApiClient up to send GET requests whose replies are read as ReadTopicsResponse; nothing
 * else is configured.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.story;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadTopicsClient extends ApiClient<ReadTopicsResponse> {
    public ReadTopicsClient(@NonNull Context context) {
        super(context, GET);
    }
}
