/*
 * Sets ApiClient up to send GET requests whose replies are read as
 * ReadNotificationSettingResponse; nothing else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.message;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class ReadNotificationSettingClient extends ApiClient<ReadNotificationSettingResponse> {
    public ReadNotificationSettingClient(@NonNull Context context) {
        super(context, GET);
    }
}
