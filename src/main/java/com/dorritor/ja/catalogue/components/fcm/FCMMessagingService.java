/*
 * Forwards each data message with a non-empty payload to FCMMessagingJobService, so the
 * notification work runs as a scheduled job. A message with no data entries is logged and dropped.
 */
package com.dorritor.ja.catalogue.components.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorritor.ja.catalogue.components.common.Logger;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logVerbose("FCMMessagingService", "From: " + remoteMessage.getData());
        if (remoteMessage.getData().size() == 0) {
            return;
        }

        FCMMessagingJobService.scheduleJob(getApplicationContext(), remoteMessage.getData());
    }

}
