/*
 * Handles the push-status read for ReadNotificationSettingTask and keeps
 * MessageModel.mLatestNotificationStatus in step with the outcome: it stores the server's value on
 * success, a cached response's value when the request fails but a cache is available, and OFF
 * otherwise. The status is written before handleSucceed or handleError is called.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadNotificationSettingClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadNotificationSettingResponse;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class ReadNotificationSettingListener implements ResponseListener<ReadNotificationSettingResponse> {
    final ReadNotificationSettingTask task;
    final ReadNotificationSettingClient client;

    ReadNotificationSettingListener(ReadNotificationSettingTask task, ReadNotificationSettingClient client) {
        this.task = task;
        this.client = client;
    }

    @Override
    public void onError(@NonNull ReadNotificationSettingResponse response) {
        // The retry path leaves mLatestNotificationStatus unchanged.
        if (task.model.isNeedRetryWithAccessToken(client, response)) {
            AccountModel.getInstance().getAccessToken(task.selfTask, task.callback);
        } else {
            // On an error that is not retried, an available cached response is reported through
            // handleSucceed as a success.
            if (client.getCache().isAvailable(client)) {
                task.model.mLatestNotificationStatus = client.<ReadNotificationSettingResponse>useCache().getResponseBody().push_status;
                task.model.handleSucceed(client, client.useCache(), task.callback);
            } else {
                //default value
                task.model.mLatestNotificationStatus = MessageModel.NOTIFICATION_STATUS_OFF;
                task.model.handleError(client, response, task.callback);
            }
        }
    }

    @Override
    public void onSuccess(@NonNull ReadNotificationSettingResponse response) {
        // push_status is stored exactly as received, and only 1 counts as enabled in
        // isPushSettingEnabled.
        task.model.mLatestNotificationStatus = response.getResponseBody().push_status;
        task.model.handleSucceed(client, response, task.callback);
    }
}
