/*
 * Registers this device for messages. run() builds the client with a request interceptor and a
 * PostDeviceInfoListener, then gathers the access token and device hash from AppPreferences and
 * the model, app and OS details from DeviceInfo, and sends them all. The token goes in the query
 * string and the rest go as form fields. The listener reads model, callback and selfTask from this
 * task.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PostDeviceInfoClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PostDeviceInfoResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DeviceInfo;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;

class PostDeviceInfoTask implements Runnable {
    final MessageModel model;
    final ApiCallback callback;
    final String deviceToken;
    Runnable selfTask;

    PostDeviceInfoTask(MessageModel model, ApiCallback callback, String deviceToken) {
        this.model = model;
        this.callback = callback;
        this.deviceToken = deviceToken;

        // selfTask is always this task, and the listener passes it to getAccessToken on a
        // retryable error.
        selfTask = this;
    }

    @Override
    public void run() {
        final PostDeviceInfoClient client = new PostDeviceInfoClient(model.getContext());
        client.setInterceptBeforeHttpRequestListener(
                InterceptorFactory.create(
                        model.getContext(),
                        PostDeviceInfoResponse.class));
        client.addListener(new PostDeviceInfoListener(this, client));

        AppPreferences preferences = new AppPreferences(model.getContext());
        String accessToken = preferences.getAccessToken();
        // MessageModel builds this as uqapp_ followed by the configured country.
        String targetApp = model.getTargetAppValue();
        String deviceHash = preferences.getDeviceHash();
        int deviceSchemaVersion = DeviceInfo.getSchemaVersion();
        String deviceModelName = DeviceInfo.getDeviceModelName();
        String appVersionName = DeviceInfo.getAppVersionName(model.getContext());
        String osVersion = DeviceInfo.getOsVersion();

        client.execute(
                new QueryParam("access_token", accessToken),
                new FormParam("target_app", targetApp),
                new FormParam("device_hash", deviceHash),
                new FormParam("device_token", deviceToken),
                new FormParam("device_type", deviceSchemaVersion),
                new FormParam("device_name", deviceModelName),
                new FormParam("app_version", appVersionName),
                new FormParam("os_version", osVersion),
                new RequestOptions("no_error_dialog", true)
        );
    }
}
