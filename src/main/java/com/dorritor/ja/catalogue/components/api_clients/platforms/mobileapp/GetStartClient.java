/*
 * Sets ApiClient up to send GET requests whose replies are read as GetStartResponse; nothing else
 * is configured.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetStartClient extends ApiClient<GetStartResponse> {
    public GetStartClient(@NonNull Context context) {
        super(context, GET);
    }
}
