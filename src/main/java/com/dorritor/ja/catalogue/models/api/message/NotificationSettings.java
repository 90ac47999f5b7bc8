/*
 * Response body of the notification-setting read and update calls, carrying push_status.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

public class NotificationSettings extends ApiResponse {

    public int push_status; // 1: ON, 2: OFF
}
