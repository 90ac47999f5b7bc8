/*
 * Sets ApiClient up to send POST requests whose replies are read as PostDeviceInfoResponse;
 * nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.message;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class PostDeviceInfoClient extends ApiClient<PostDeviceInfoResponse> {
    public PostDeviceInfoClient(@NonNull Context context) {
        super(context, POST);
    }
}
