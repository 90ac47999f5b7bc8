/*
 * Fixes an ApiClient's response type to SearchItemsResponse and its method to GET; everything else
 * comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.catalog_search;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class SearchItemsClient extends ApiClient<SearchItemsResponse> {
    public SearchItemsClient(@NonNull Context context) {
        super(context, GET);
    }
}
