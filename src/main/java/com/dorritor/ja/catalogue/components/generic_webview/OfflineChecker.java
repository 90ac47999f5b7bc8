/*
 * Decides back-key behavior for a WebView whose history may contain the local offline page,
 * skipping any number of offline entries in one step. Both methods compare URLs exactly against
 * the given offline URL.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/** Back-key handling of the web view that treats the local offline page as transparent. */
public class OfflineChecker {

    @NonNull
    private final String mOfflineUrl;

    public OfflineChecker(@NonNull String offlineUrl) {
        mOfflineUrl = offlineUrl;
    }

    /** True when a back step in the web view applies. */
    public boolean canHandleBack(@NonNull WebView webView) {
        // On the offline page this reports true even with no history, so handleBack may still
        // return false afterwards.
        return webView.canGoBack() || isOffline(webView.getUrl());
    }

    /** Goes back, past offline entries; false when there is no earlier page. */
    public boolean handleBack(@NonNull WebView webView) {
        if (!isOffline(webView.getUrl())) {
            if (!webView.canGoBack()) {
                return false;
            }
            webView.goBack();
            return true;
        }
        final WebBackForwardList history = webView.copyBackForwardList();
        // Walks backwards from the entry before the current one to the nearest page that is not
        // the offline URL.
        for (int i = history.getCurrentIndex() - 1; i >= 0; i--) {
            if (!isOffline(history.getItemAtIndex(i).getUrl())) {
                // The negative offset jumps over every skipped entry: with history [A, offline,
                // offline] at index 2, A is found at 0, giving goBackOrForward(-2).
                webView.goBackOrForward(i - history.getCurrentIndex());
                return true;
            }
        }
        // Every earlier entry is the offline page.
        return false;
    }

    private boolean isOffline(String url) {
        // A null URL never matches, since equals on a non-null string returns false.
        return mOfflineUrl.equals(url);
    }
}
