/*
 * Takes a "title" query parameter from a bridge call and, when the fragment is attached to a
 * BaseActivity, asks the fragment's controller to set it with DEMANDED status, then replies with a
 * JSON object whose "succeeded" flag reports whether that happened.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.ui.navigation.NavigationState;
import com.google.gson.JsonObject;

public class ActivityTitleHandler implements BridgeHandler {

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull ResponseCallback callback) {
        String title = data.getQueryParameter("title");
        JsonObject response = new JsonObject();
        boolean succeeded = false;
        // A missing title gives succeeded false; an empty string is non-null and still passes.
        if (title != null) {
            Activity activity = target.getActivity();
            if (activity instanceof BaseActivity) {
                succeeded = true;
                target.getController().setTitle(title, NavigationState.TitleStatus.DEMANDED);
            }
        }
        response.addProperty("succeeded", succeeded);
        callback.onResponse(response);
    }
}
