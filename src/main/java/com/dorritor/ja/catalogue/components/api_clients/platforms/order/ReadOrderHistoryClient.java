/*
 * Sets ApiClient up to send GET requests whose replies are read as ReadOrderHistoryResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.order;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadOrderHistoryClient extends ApiClient<ReadOrderHistoryResponse> {
    public ReadOrderHistoryClient(@NonNull Context context) {
        super(context, GET);
    }
}
