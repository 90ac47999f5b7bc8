/*
 * Sets ApiClient up to send GET requests whose replies are read as GetStoreDetailsResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.store;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetStoreDetailsClient extends ApiClient<GetStoreDetailsResponse> {
    public GetStoreDetailsClient(@NonNull Context context) {
        super(context, GET);
    }
}
