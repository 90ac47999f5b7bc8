/*
 * Sets ApiClient up to send DELETE requests whose replies are read as DeleteFavoriteItemResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class DeleteFavoriteItemClient extends ApiClient<DeleteFavoriteItemResponse> {
    public DeleteFavoriteItemClient(@NonNull Context context) {
        super(context, DELETE);
    }
}
