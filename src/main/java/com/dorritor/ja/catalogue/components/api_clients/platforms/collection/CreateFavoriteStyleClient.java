/*
 * Fixes an ApiClient's response type to CreateFavoriteStyleResponse and its method to POST;
 * everything else comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class CreateFavoriteStyleClient extends ApiClient<CreateFavoriteStyleResponse> {
    public CreateFavoriteStyleClient(@NonNull Context context) {
        super(context, POST);
    }
}
