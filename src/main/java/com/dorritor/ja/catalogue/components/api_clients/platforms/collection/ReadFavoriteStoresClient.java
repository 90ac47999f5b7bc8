/*
 * Sets ApiClient up to send GET requests whose replies are read as ReadFavoriteStoresResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadFavoriteStoresClient extends ApiClient<ReadFavoriteStoresResponse> {
    public ReadFavoriteStoresClient(@NonNull Context context) {
        super(context, GET);
    }
}
