/*
 * Sets ApiClient up to send DELETE requests whose replies are read as DeleteFavoriteStyleResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class DeleteFavoriteStyleClient extends ApiClient<DeleteFavoriteStyleResponse> {
    public DeleteFavoriteStyleClient(@NonNull Context context) {
        super(context, DELETE);
    }
}
