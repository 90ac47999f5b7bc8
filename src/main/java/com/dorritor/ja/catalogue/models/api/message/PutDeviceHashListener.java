/*
 * Handles the device-hash change response for PutDeviceHashTask: success needs both a successful
 * response and a body status of "ok", and every other outcome except an access-token retry goes to
 * handleError.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PutDeviceHashClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PutDeviceHashResponse;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class PutDeviceHashListener implements ResponseListener<PutDeviceHashResponse> {
    final PutDeviceHashTask task;
    final PutDeviceHashClient client;

    PutDeviceHashListener(PutDeviceHashTask task, PutDeviceHashClient client) {
        this.task = task;
        this.client = client;
    }

    @Override
    public void onError(@NonNull PutDeviceHashResponse response) {
        // There is no isAbleToTakeAccessToken check here, so any error that
        // isNeedRetryWithAccessToken accepts leads to AccountModel.getAccessToken with the task's
        // Runnable and callback.
        if (task.model.isNeedRetryWithAccessToken(client, response)) {
            AccountModel.getInstance().getAccessToken(task.selfTask, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }

    @Override
    public void onSuccess(@NonNull PutDeviceHashResponse response) {
        if (response.getResponseBody().status.equals("ok")) {
            task.model.handleSucceed(client, response, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }
}
