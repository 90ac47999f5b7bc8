/*
 * Receives Firebase Messaging callbacks. On each new token it schedules the token job that posts
 * device registration to the server. Incoming messages are only passed to the base class.
 */
package com.dorritor.ja.catalogue.components.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorritor.ja.catalogue.components.common.Logger;

public class FCMInstanceIDService extends FirebaseMessagingService{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Logger.logVerbose("FCMInstanceIDService", "onTokenRefresh");
        // Post to server
        FCMTokenJobService.scheduleJob(getApplicationContext());
    }
}
