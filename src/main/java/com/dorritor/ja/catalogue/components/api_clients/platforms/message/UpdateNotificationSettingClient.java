/*
 * Sets ApiClient up to send PUT requests whose replies are read as
 * UpdateNotificationSettingResponse, which carries the same NotificationSettings body as a read.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.message;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class UpdateNotificationSettingClient extends ApiClient<UpdateNotificationSettingResponse> {
    public UpdateNotificationSettingClient(@NonNull Context context) {
        super(context, PUT);
    }
}
