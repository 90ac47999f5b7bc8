/*
 * Resets the WebView and asks the fragment to show it again after a delay, optionally with user
 * interaction disabled, then answers the bridge call once that delay has passed, through run on
 * the main looper.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.google.gson.JsonObject;

public class UserInteractionLockHandler implements BridgeHandler, Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest call's callback; a new request cancels the earlier scheduled run and
     * replaces this field, so the earlier caller gets no reply.
     */
    private ResponseCallback pendingCallback;

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull ResponseCallback callback) {
        String userInteractionDisabledStr = data.getQueryParameter("userInteractionDisabled");
        boolean userInteractionDisabled = userInteractionDisabledStr != null ? TextUtils.equals("1", userInteractionDisabledStr) : false;
        String timeoutSecondStr = data.getQueryParameter("timeoutSecond");
        // Default of 5 seconds when the parameter is missing or not an integer, e.g. "abc"; "3"
        // gives 3000 ms.
        int timeoutSecond = 5;
        try {
            if (timeoutSecondStr != null) {
                timeoutSecond = Integer.parseInt(timeoutSecondStr);
            }
        } catch (NumberFormatException e) {
            // keep the default timeout
        }
        handler.removeCallbacks(this);
        pendingCallback = callback;
        target.resetWebView();
        long delayMillis = timeoutSecond * 1000;
        target.showWebViewDelayed(userInteractionDisabled, delayMillis);
        handler.postDelayed(this, delayMillis);
    }

    @Override
    public void run() {
        JsonObject response = new JsonObject();
        response.addProperty("succeeded", true);
        if (pendingCallback != null) {
            pendingCallback.onResponse(response);
        }
    }
}
