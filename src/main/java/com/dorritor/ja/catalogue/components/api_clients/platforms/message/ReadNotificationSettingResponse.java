/*
 * ApiClientResponse typed to a NotificationSettings body, used as the reply type of
 * ReadNotificationSettingClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.message;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.message.NotificationSettings;

public class ReadNotificationSettingResponse extends ApiClientResponse<NotificationSettings> {
}
