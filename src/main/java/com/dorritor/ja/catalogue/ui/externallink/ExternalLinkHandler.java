/*
 * Dispatches appbridge URLs from a web view. The policy extracts the service name, and a fixed map
 * built in the constructor picks the handler. The handler's reply is written back into the page by
 * evaluating callback(json) on the view's thread.
 */
package com.dorritor.ja.catalogue.ui.externallink;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.ja.catalogue.webview.bridge.ActivityTitleHandler;
import com.dorritor.ja.catalogue.webview.bridge.BridgeHandler;
import com.dorritor.ja.catalogue.webview.bridge.GpsSettingHandler;
import com.dorritor.ja.catalogue.webview.bridge.ItemFavoriteHandler;
import com.dorritor.ja.catalogue.webview.bridge.NotificationSettingHandler;
import com.dorritor.ja.catalogue.webview.bridge.ReadyHandler;
import com.dorritor.ja.catalogue.webview.bridge.ResponseCallback;
import com.dorritor.ja.catalogue.webview.bridge.StyleFavoriteHandler;
import com.dorritor.ja.catalogue.webview.bridge.UserInteractionLockHandler;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the JavaScript-bridge calls of one web view to the bridge service of that name. The
 * reply goes to the page's "callback" function, if the call named one, as its JSON argument.
 */
public class ExternalLinkHandler {

    private final ExternalLinkPolicy policy;
    /**
     * Keyed by service name and filled only in the constructor.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public ExternalLinkHandler(@NonNull Context appContext, @NonNull ExternalLinkPolicy policy,
                               @Nullable LocationPermission locationPermission) {
        this.policy = policy;
        handlers.put("activityTitle", new ActivityTitleHandler());
        // Without a LocationPermission there is no gpsSetting entry, so such calls are treated as
        // unknown services.
        if (locationPermission != null) {
            handlers.put("gpsSetting", new GpsSettingHandler(locationPermission));
        }
        handlers.put("itemFavorite", new ItemFavoriteHandler());
        handlers.put("styleFavorite", new StyleFavoriteHandler());
        handlers.put("notificationSetting", new NotificationSettingHandler());
        handlers.put("ready", new ReadyHandler());
        handlers.put("userInteractionLock", new UserInteractionLockHandler());
    }

    /** True when url was a bridge call (handled here, or an unknown service that is dropped). */
    public boolean handleUrl(@NonNull WebViewFragment fragment, @NonNull final WebView view, @NonNull String url) {
        final Uri uri = Uri.parse(url);
        String serviceName = policy.getServiceName(uri);
        // A URL that is not a bridge call returns false, leaving its loading to the caller.
        if (serviceName == null) return false;
        BridgeHandler handler = handlers.get(serviceName);
        // An unregistered service is still reported as handled, and the page gets no reply.
        if (handler == null) return true;
        // Read once here, so the reply closure uses the value from the original call.
        final String callback = uri.getQueryParameter("callback");
        handler.handle(fragment, view, serviceName, uri, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull final JsonObject response) {
                // A call without a callback gets no reply, though the handler still runs.
                if (callback == null) return;
                // Posting makes evaluateJavascript run on the view's thread, whatever thread the
                // reply came from.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // For callback onDone and response {"ok":true}, this runs
                        // onDone({"ok":true}); the JSON text comes from JsonObject.toString.
                        view.evaluateJavascript(callback + "(" + response + ");", null);
                    }
                });
            }
        });
        return true;
    }
}
