/*
 * Sends one request that replaces the old device hash with a new one. run() builds the client with
 * an interceptor and a PutDeviceHashListener, then sends the stored access token as a query
 * parameter and target_app, the new hash and the old hash as form fields. The listener reads
 * model, callback and selfTask from this task.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PutDeviceHashClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.PutDeviceHashResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;

class PutDeviceHashTask implements Runnable {
    final MessageModel model;
    final ApiCallback callback;
    final String newDeviceHash;
    final String oldDeviceHash;
    Runnable selfTask;

    /**
     * The parameter order is new hash then old hash, the reverse of MessageModel.putDeviceHash,
     * which swaps them when it calls this constructor.
     */
    PutDeviceHashTask(MessageModel model, ApiCallback callback, String newDeviceHash, String oldDeviceHash) {
        this.model = model;
        this.callback = callback;
        this.newDeviceHash = newDeviceHash;
        this.oldDeviceHash = oldDeviceHash;

        selfTask = this;
    }

    @Override
    public void run() {
        final PutDeviceHashClient client = new PutDeviceHashClient(model.getContext());
        client.setInterceptBeforeHttpRequestListener(
                InterceptorFactory.create(
                        model.getContext(),
                        PutDeviceHashResponse.class));
        client.addListener(new PutDeviceHashListener(this, client));

        String accessToken = new AppPreferences(model.getContext()).getAccessToken();
        String targetApp = model.getTargetAppValue();

        // Both hashes and target_app are logged at warning level under the MessageModel tag before
        // the request is sent.
        Logger.logWarning("MessageModel", "putDeviceHash targetApp: " + targetApp + " new_device_hash: " + newDeviceHash + " old_device_hash: " + oldDeviceHash);

        client.execute(
                new QueryParam("access_token", accessToken),
                new FormParam("target_app", targetApp),
                new FormParam("new_device_hash", newDeviceHash),
                new FormParam("old_device_hash", oldDeviceHash)
        );
    }
}
