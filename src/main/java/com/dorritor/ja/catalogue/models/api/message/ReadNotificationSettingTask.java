/*
 * Reads the current push status for this device. run() builds the client with an interceptor and a
 * ReadNotificationSettingListener, then sends the stored access token and device hash as query
 * parameters. The listener updates MessageModel's stored status and reads model, callback and
 * selfTask from this task.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadNotificationSettingClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadNotificationSettingResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;

class ReadNotificationSettingTask implements Runnable {
    final MessageModel model;
    final ApiCallback callback;
    Runnable selfTask;

    ReadNotificationSettingTask(MessageModel model, ApiCallback callback) {
        this.model = model;
        this.callback = callback;

        // selfTask is always this task, and it is the Runnable handed to
        // AccountModel.getAccessToken when the listener retries.
        selfTask = this;
    }

    @Override
    public void run() {
        final ReadNotificationSettingClient client = new ReadNotificationSettingClient(model.getContext());
        client.setInterceptBeforeHttpRequestListener(
                InterceptorFactory.create(
                        model.getContext(),
                        ReadNotificationSettingResponse.class));
        client.addListener(new ReadNotificationSettingListener(this, client));

        AppPreferences preferences = new AppPreferences(model.getContext());
        String accessToken = preferences.getAccessToken();
        // Both values are read from preferences on every run, so a rerun after a token fetch sends
        // whatever is stored at that time.
        String deviceHash = preferences.getDeviceHash();

        client.execute(
                new QueryParam("access_token", accessToken),
                new QueryParam("device_hash", deviceHash)
        );
    }
}
