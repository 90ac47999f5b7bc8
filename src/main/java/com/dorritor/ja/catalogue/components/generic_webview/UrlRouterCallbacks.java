/*
 * Declares how a WebView page's links are passed on: opened in app, pushed, as a modal, or routed
 * by scheme.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.webkit.WebView;

public interface UrlRouterCallbacks {
    void onOpenInApp(final String url);

    void onOpenPush(final String url);

    void onOpenModal(final String url);

    // return true the url has been handled
    boolean shouldHandleUrl(final WebView view, final String url);
}
