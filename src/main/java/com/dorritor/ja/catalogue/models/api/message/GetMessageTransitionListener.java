/*
 * Receives the result of the message-transition request started by GetMessageTransitionTask and
 * routes it back through the task's MessageModel: successes go to handleSucceed, and errors either
 * lead to an access-token fetch or go to handleError.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.GetMessageTransitionClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.GetMessageTransitionResponse;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class GetMessageTransitionListener implements ResponseListener<GetMessageTransitionResponse> {
    final GetMessageTransitionTask task;
    final GetMessageTransitionClient client;

    GetMessageTransitionListener(GetMessageTransitionTask task, GetMessageTransitionClient client) {
        this.task = task;
        this.client = client;
    }

    @Override
    public void onError(@NonNull GetMessageTransitionResponse response) {
        // Unlike the PostDeviceInfo, PutDeviceHash, ReadMessageList and ReadNotificationSetting
        // listeners, this retry also requires AccountModel.isAbleToTakeAccessToken(); if either
        // check fails, the error goes to the callback through handleError.
        if (task.model.isNeedRetryWithAccessToken(client, response) && AccountModel.getInstance().isAbleToTakeAccessToken()) {
            AccountModel.getInstance().getAccessToken(task.selfTask, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }

    @Override
    public void onSuccess(@NonNull GetMessageTransitionResponse response) {
        task.model.handleSucceed(client, response, task.callback);
    }
}
