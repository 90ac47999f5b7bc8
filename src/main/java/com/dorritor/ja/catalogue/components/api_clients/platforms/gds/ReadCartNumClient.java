/*
 * Sets ApiClient up to send GET requests whose replies are read as ReadCartNumResponse; nothing
 * else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.gds;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadCartNumClient extends ApiClient<ReadCartNumResponse> {
    public ReadCartNumClient(@NonNull Context context) {
        super(context, GET);
    }
}
