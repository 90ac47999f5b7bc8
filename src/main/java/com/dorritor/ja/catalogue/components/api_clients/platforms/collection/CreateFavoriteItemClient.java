/*
 * Fixes an ApiClient's response type to CreateFavoriteItemResponse and its method to POST;
 * everything else comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class CreateFavoriteItemClient extends ApiClient<CreateFavoriteItemResponse> {
    public CreateFavoriteItemClient(@NonNull Context context) {
        super(context, POST);
    }
}
