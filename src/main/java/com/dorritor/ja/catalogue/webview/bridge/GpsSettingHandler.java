/*
 * Handles a bridge request to switch the app's GPS setting, read from the "enabled" query
 * parameter, and replies through the callback with a JSON status. "0" just stores false; "1"
 * stores true only once system location mode is on and the location permission is held, asking for
 * the permission through the injected LocationPermission when it is not. Denials reply 401 with an
 * errorType from DenialReason, and bad input replies 400.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DisplayUtils;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public class GpsSettingHandler implements BridgeHandler {

     /**
      * Numeric codes sent to the page as "errorType"; the page receives only these integers, so
      * changing a value changes what the page sees.
      */
     private enum DenialReason {
         DENIED_BY_SYSTEM(1),
         DENIED_BY_USER(2),
         DENIED_AUTOMATICALLY(3);

         private final int mValue;

         DenialReason(int value) {
             mValue = value;
         }

         public int getValue() {
             return mValue;
         }
     }

    /**
     * Accepted values for "enabled"; a missing parameter is null, which contains rejects, so it
     * takes the 400 path.
     */
    private static final List<String> VALID_VALUES = Arrays.asList("0", "1");
    private final LocationPermission permissionManager;

    public GpsSettingHandler(LocationPermission permissionManager) {
        this.permissionManager = permissionManager;
    }

    private void respondDenied(DenialReason reason, ResponseCallback callback) {
        JsonObject response = new JsonObject();
        response.addProperty("status", 401);
        response.addProperty("errorType", reason.getValue());
        callback.onResponse(response);
    }

    private void respondInvalid(ResponseCallback callback) {
        JsonObject response = new JsonObject();
        response.addProperty("status", 400);
        callback.onResponse(response);
    }

    private void respondEnabled(boolean enabled, ResponseCallback callback) {
        JsonObject response = new JsonObject();
        response.addProperty("status", 200);
        response.addProperty("enabled", enabled);
        callback.onResponse(response);
    }

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull ResponseCallback callback) {
        String enabledValue = data.getQueryParameter("enabled");
        final Context context = target.getContext();

        if (!VALID_VALUES.contains(enabledValue)) {
            respondInvalid(callback);
            return;
        }

        final AppPreferences prefs = new AppPreferences(context);
        // Turning the setting off needs no permission or location check, so it is stored and
        // acknowledged at once.
        if (TextUtils.equals(enabledValue, "0")) {
            prefs.edit().putBoolean("settings.gps_enabled", false).apply();
            respondEnabled(false, callback);
            return;
        }

        // Location is switched off at the system level
        if (!DisplayUtils.isLocationModeOn(context)) {
            respondDenied(DenialReason.DENIED_BY_SYSTEM, callback);
            return;
        }

        boolean granted = permissionManager.isGranted();
        if (granted) {
            prefs.edit().putBoolean("settings.gps_enabled", true).apply();
            respondEnabled(true, callback);
            return;
        }

        // The listener answers the same callback later, once the permission flow ends; each
        // outcome re-reads location mode, so a system-level switch-off reports DENIED_BY_SYSTEM
        // (1) whatever the permission result.
        permissionManager.setListener(new LocationPermission.LocationPermissionListener() {
            @Override
            public void onGranted() {
                if (DisplayUtils.isLocationModeOn(context)) {
                    prefs.edit().putBoolean("settings.gps_enabled", true).apply();
                    respondEnabled(true, callback);
                } else {
                    respondDenied(DenialReason.DENIED_BY_SYSTEM, callback);
                }
            }

            @Override
            public void onDenied() {
                respondDenied(DisplayUtils.isLocationModeOn(context) ? DenialReason.DENIED_BY_USER : DenialReason.DENIED_BY_SYSTEM, callback);
            }

            @Override
            public void onAutoDenied() {
                respondDenied(DisplayUtils.isLocationModeOn(context) ? DenialReason.DENIED_AUTOMATICALLY : DenialReason.DENIED_BY_SYSTEM, callback);
            }

            @Override
            public void onPermanentlyDenied() {
                // A permanent denial is reported with the same code as an ordinary one,
                // DENIED_BY_USER (2).
                respondDenied(DisplayUtils.isLocationModeOn(context) ? DenialReason.DENIED_BY_USER : DenialReason.DENIED_BY_SYSTEM, callback);
            }
        });
        // Called after setListener so the outcome of this request reaches the listener registered
        // above.
        permissionManager.requestPermissions();
    }
}
