/*
 * Turns push notifications on or off for the user through MessageModel from the "enabled" bridge
 * parameter ("0" or "1") and replies with JSON. On either API outcome the reply is sent first,
 * then the setting is read back with a callback that does nothing with the result. Invalid input
 * becomes a 400 reply in handle, which catches only InvalidParameterException.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.message.NotificationSettings;
import com.google.gson.JsonObject;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

public class NotificationSettingHandler implements BridgeHandler {

    private static final List<String> VALID_VALUES = Arrays.asList("0", "1");

    private void updateNotification(Uri data, final ResponseCallback callback) {
        String enabledValue = data.getQueryParameter("enabled");
        // A missing parameter is null and fails this check like any value other than "0" or "1".
        if (!VALID_VALUES.contains(enabledValue)) {
            throw new InvalidParameterException();
        }
        final MessageModel messageModel = MessageModel.getInstance();
        // "1" maps to true and "0" to false for the requested setting.
        messageModel.updateNotificationSetting(TextUtils.equals(enabledValue, "1"), new ApiCallback<NotificationSettings>() {
            // On failure the reply's status is always 400 and the API's status code goes in
            // "message", e.g. a 503 from the server yields status 400 with message 503.
            @Override
            public void onError(int statusCode, @Nullable NotificationSettings model) {
                JsonObject response = new JsonObject();
                response.addProperty("status", 400);
                response.addProperty("message", statusCode);
                callback.onResponse(response);
                // Re-read the setting; the result is ignored
                messageModel.readNotificationSetting(new ApiCallback<NotificationSettings>() {
                    @Override
                    public void onError(int statusCode, @Nullable NotificationSettings model) {
                    }

                    @Override
                    public void onSuccess(@NonNull NotificationSettings model) {
                    }
                });
            }

            // "enabled" reflects what the server returned, true only when push_status equals 1,
            // rather than the value that was requested.
            @Override
            public void onSuccess(@NonNull NotificationSettings model) {
                JsonObject response = new JsonObject();
                response.addProperty("status", 200);
                response.addProperty("enabled", model.push_status == 1);
                callback.onResponse(response);
                // Re-read the setting; the result is ignored
                messageModel.readNotificationSetting(new ApiCallback<NotificationSettings>() {
                    @Override
                    public void onError(int statusCode, @Nullable NotificationSettings model) {
                    }

                    @Override
                    public void onSuccess(@NonNull NotificationSettings model) {
                    }
                });
            }
        }, false);
    }

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull final ResponseCallback callback) {
        // Exceptions other than InvalidParameterException are not caught here and propagate to the
        // caller.
        try {
            updateNotification(data, callback);
        } catch (InvalidParameterException e) {
            JsonObject response = new JsonObject();
            response.addProperty("status", 400);
            response.addProperty("updated", false);
            callback.onResponse(response);
        }
    }
}
