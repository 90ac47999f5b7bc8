/*
 * Handles the device-info registration response for PostDeviceInfoTask, reporting success only
 * when the body's status is "ok" and passing everything else to the task's model as an error.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PostDeviceInfoClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PostDeviceInfoResponse;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class PostDeviceInfoListener implements ResponseListener<PostDeviceInfoResponse> {
    final PostDeviceInfoTask task;
    final PostDeviceInfoClient client;

    PostDeviceInfoListener(PostDeviceInfoTask task, PostDeviceInfoClient client) {
        this.task = task;
        this.client = client;
    }

    @Override
    public void onError(@NonNull PostDeviceInfoResponse response) {
        // Any error that isNeedRetryWithAccessToken accepts hands the task's own Runnable and
        // callback to AccountModel.getAccessToken, and isAbleToTakeAccessToken is not checked
        // here.
        if (task.model.isNeedRetryWithAccessToken(client, response)) {
            AccountModel.getInstance().getAccessToken(task.selfTask, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }

    @Override
    public void onSuccess(@NonNull PostDeviceInfoResponse response) {
        // A successful HTTP response whose status is anything but "ok" is still passed to
        // handleError.
        if (response.getResponseBody().status.equals("ok")) {
            task.model.handleSucceed(client, response, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }
}
