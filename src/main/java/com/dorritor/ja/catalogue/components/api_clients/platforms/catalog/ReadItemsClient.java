/*
 * Fixes an ApiClient's response type to ReadItemsResponse and its method to GET; everything else
 * comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.catalog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadItemsClient extends ApiClient<ReadItemsResponse> {
    public ReadItemsClient(@NonNull Context context) {
        super(context, GET);
    }
}
