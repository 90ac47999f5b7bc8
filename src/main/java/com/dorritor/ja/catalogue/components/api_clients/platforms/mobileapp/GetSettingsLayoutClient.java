/*
 * Sets ApiClient up to send GET requests whose replies are read as GetSettingsLayoutResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetSettingsLayoutClient extends ApiClient<GetSettingsLayoutResponse> {
    public GetSettingsLayoutClient(@NonNull Context context) {
        super(context, GET);
    }
}
