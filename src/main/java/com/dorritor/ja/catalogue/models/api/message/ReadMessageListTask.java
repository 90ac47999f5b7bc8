/*
 * Builds and sends one message-list read. run() attaches an interceptor and a
 * ReadMessageListListener, assembles a fixed four-slot parameter array, and merges it with the
 * caller's RequestOptions through model.merge before executing. The fields hold the paging inputs,
 * so running the task again sends the same query.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.ParamUtils;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.http.client.RequestParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;

class ReadMessageListTask implements Runnable {
    final MessageModel model;
    final ApiCallback callback;
    final RequestOptions[] options;

    int limit;
    String sinceMessageId;
    long sinceTimestamp;
    Runnable selfTask;

    ReadMessageListTask(MessageModel model, ApiCallback callback, RequestOptions[] options, int limit, String sinceMessageId, long sinceTimestamp) {
        this.model = model;
        this.callback = callback;
        this.options = options;
        this.limit = limit;
        this.sinceMessageId = sinceMessageId;
        this.sinceTimestamp = sinceTimestamp;

        selfTask = this;
    }

    @Override
    public void run() {
        final ReadMessageListClient client = new ReadMessageListClient(model.getContext());
        client.setInterceptBeforeHttpRequestListener(
                InterceptorFactory.create(
                        model.getContext(),
                        ReadMessageListResponse.class));
        client.addListener(new ReadMessageListListener(this, client));

        String accessToken = new AppPreferences(model.getContext()).getAccessToken();
        // Each optional parameter is replaced by ParamUtils.empty() rather than dropped, which
        // keeps the array at four entries; for example, a null sinceMessageId and a sinceTimestamp
        // of 0 leave only access_token and limit as real parameters.
        RequestParam[] requestParams = new RequestParam[]{
                new QueryParam("access_token", accessToken),
                new QueryParam("limit", limit),
                sinceMessageId != null ? new QueryParam("since_message_id", sinceMessageId) : ParamUtils.empty(),
                sinceTimestamp != 0 ? new QueryParam("since_timestamp", sinceTimestamp) : ParamUtils.empty()
        };
        // model.merge combines the caller's RequestOptions with these parameters into the single
        // argument list that execute takes.
        client.execute(model.merge(options, requestParams));
    }
}
