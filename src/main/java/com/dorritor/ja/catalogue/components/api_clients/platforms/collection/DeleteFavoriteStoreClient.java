/*
 * Sets ApiClient up to send DELETE requests whose replies are read as DeleteFavoriteStoreResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class DeleteFavoriteStoreClient extends ApiClient<DeleteFavoriteStoreResponse> {
    public DeleteFavoriteStoreClient(@NonNull Context context) {
        super(context, DELETE);
    }
}
