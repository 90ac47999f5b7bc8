/*
 * Answers a bridge call by resetting the fragment's WebView through resetWebView and replying with
 * "succeeded" set to true; it reads no parameters and never reports failure.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.google.gson.JsonObject;

public class ReadyHandler implements BridgeHandler {

    @Override
    public void handle(@NonNull final WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull final ResponseCallback callback) {
        JsonObject response = new JsonObject();
        target.resetWebView();
        response.addProperty("succeeded", true);
        callback.onResponse(response);
    }
}
