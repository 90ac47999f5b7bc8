/*
 * Defines the contract for one bridge service: a handler gets the calling fragment and WebView,
 * the service name and the call's URI, and answers through callback.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;

/** One service of the JavaScript bridge: handles a page's call and answers once through callback. */
public interface BridgeHandler {
    void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName,
                @NonNull Uri data, @NonNull ResponseCallback callback);
}
