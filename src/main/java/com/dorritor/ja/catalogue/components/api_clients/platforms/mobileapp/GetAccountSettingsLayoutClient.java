/*
 * Sets ApiClient up to send GET requests whose replies are read as
 * GetAccountSettingsLayoutResponse; nothing else is configured by this class.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetAccountSettingsLayoutClient extends ApiClient<GetAccountSettingsLayoutResponse> {
    public GetAccountSettingsLayoutClient(@NonNull Context context) {
        super(context, GET);
    }
}
