/*
 * Handles the message-list response for ReadMessageListTask, passing errors to an access-token
 * retry or to handleError and passing successes to handleSucceed.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListResponse;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class ReadMessageListListener implements ResponseListener<ReadMessageListResponse> {
    final ReadMessageListTask task;
    final ReadMessageListClient client;

    ReadMessageListListener(ReadMessageListTask task, ReadMessageListClient client) {
        this.task = task;
        this.client = client;
    }

    @Override
    public void onError(@NonNull ReadMessageListResponse response) {
        // There is no isAbleToTakeAccessToken check here; any error that
        // isNeedRetryWithAccessToken accepts hands the task's Runnable and callback to
        // AccountModel.getAccessToken.
        if (task.model.isNeedRetryWithAccessToken(client, response)) {
            AccountModel.getInstance().getAccessToken(task.selfTask, task.callback);
        } else {
            task.model.handleError(client, response, task.callback);
        }
    }

    @Override
    public void onSuccess(@NonNull ReadMessageListResponse response) {
        // Among the request paths here, only this success path passes mMessageListObservable to
        // handleSucceed, so lists read through readMessageList reach the observable and lists read
        // through checkNewMessage do not.
        task.model.handleSucceed(client, response, task.callback, task.model.mMessageListObservable);
    }
}
