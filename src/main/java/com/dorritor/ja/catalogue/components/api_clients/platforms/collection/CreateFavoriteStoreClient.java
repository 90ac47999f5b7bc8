/*
 * Fixes an ApiClient's response type to CreateFavoriteStoreResponse and its method to POST;
 * everything else comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class CreateFavoriteStoreClient extends ApiClient<CreateFavoriteStoreResponse> {
    public CreateFavoriteStoreClient(@NonNull Context context) {
        super(context, POST);
    }
}
