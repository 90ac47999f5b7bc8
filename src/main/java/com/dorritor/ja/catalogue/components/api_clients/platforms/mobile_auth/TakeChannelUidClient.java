/*
 * Sets ApiClient up to send POST requests whose replies are read as TakeChannelUidResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobile_auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class TakeChannelUidClient extends ApiClient<TakeChannelUidResponse> {
    public TakeChannelUidClient(@NonNull Context context) {
        super(context, POST);
    }
}
