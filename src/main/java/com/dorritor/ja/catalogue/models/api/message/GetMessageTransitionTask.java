/*
 * Runs one request for the transition of a single message: run() builds a fresh client, attaches a
 * GetMessageTransitionListener that points back at this task, and sends the stored access token
 * together with the message id. The task keeps the model, callback and id so that the listener can
 * report through them.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.GetMessageTransitionClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.GetMessageTransitionResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.PathParam;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;

class GetMessageTransitionTask implements Runnable {
    final MessageModel model;
    final ApiCallback callback;
    final String messageId;
    Runnable selfTask;

    GetMessageTransitionTask(MessageModel model, ApiCallback callback, String messageId) {
        this.model = model;
        this.callback = callback;
        this.messageId = messageId;

        // selfTask is the Runnable that the listener hands to AccountModel.getAccessToken on a
        // retryable error, and here it is always this task.
        selfTask = this;
    }

    @Override
    public void run() {
        final GetMessageTransitionClient client = new GetMessageTransitionClient(model.getContext());
        client.setInterceptBeforeHttpRequestListener(
                InterceptorFactory.create(
                        model.getContext(),
                        GetMessageTransitionResponse.class));
        client.addListener(new GetMessageTransitionListener(this, client));

        // The token is read from preferences on every run rather than kept in a field, so a later
        // run sends whatever token is stored at that time.
        String accessToken = new AppPreferences(model.getContext()).getAccessToken();
        client.execute(
                new QueryParam("access_token", accessToken),
                new PathParam("message_id", messageId)
        );
    }
}
