/*
 * Sets ApiClient up to send GET requests whose replies are read as ReadStoreNewsResponse; nothing
 * else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.store_news;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadStoreNewsClient extends ApiClient<ReadStoreNewsResponse> {
    public ReadStoreNewsClient(@NonNull Context context) {
        super(context, GET);
    }
}
