/*
 * Adds or removes one item from the logged-in user's favorites through CollectionModel, as asked
 * by a bridge call, and relays the API outcome as JSON with "status", "message" and "updated".
 * updateFavoriteItem validates and starts the request; handle turns any exception it throws into a
 * 400 "invalid parameter" reply, so the caller gets a reply on both the validation path and the
 * API path.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.google.gson.JsonObject;

import java.security.InvalidParameterException;

public class ItemFavoriteHandler implements BridgeHandler {

    private void updateFavoriteItem(Uri data, final ResponseCallback callback) {
        String itemCode = data.getQueryParameter("item_code");
        String colorCode = data.getQueryParameter("color_code");
        String collectioned = data.getQueryParameter("collectioned");

        // All three parameters are required; any missing one throws, and handle reports it as 400.
        if (itemCode == null || colorCode == null || collectioned == null) {
            throw new InvalidParameterException();
        }

        boolean loggedIn = CartSession.getInstance().isLoggedIn();
        // Being logged out is reported the same way as a bad parameter: status 400 from handle.
        if (!loggedIn) {
            throw new InvalidParameterException();
        }
        // Key joins item and color with a dash, e.g. item_code "A1" and color_code "09" give
        // "A1-09".
        String itemKey = itemCode + "-" + colorCode;

        ApiCallback<CollectionApiStatus> callbackForApi = new ApiCallback<CollectionApiStatus>() {
            // Errors pass the API status code through unchanged, and message is null when no model
            // came back.
            @Override
            public void onError(int statusCode, @Nullable CollectionApiStatus model) {
                JsonObject response = new JsonObject();
                response.addProperty("status", statusCode);
                response.addProperty("message", model != null ? model.message : null);
                response.addProperty("updated", false);
                callback.onResponse(response);
            }

            @Override
            public void onSuccess(@NonNull CollectionApiStatus model) {
                JsonObject response = new JsonObject();
                response.addProperty("status", 200);
                response.addProperty("message", model.message);
                response.addProperty("updated", true);
                callback.onResponse(response);
            }
        };

        // Only the exact string "true" creates the favorite; any other value, such as "false" or
        // "1", deletes it.
        if (TextUtils.equals(collectioned, "true")) {
            CollectionModel.getInstance().createFavoriteItemWithoutErrorDialog(itemKey, callbackForApi);
        } else {
            CollectionModel.getInstance().deleteFavoriteItemWithoutErrorDialog(itemKey, callbackForApi);
        }
    }

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String action, @NonNull Uri data, @NonNull ResponseCallback callback) {
        // Catches every Exception, not just InvalidParameterException, so a runtime failure while
        // starting the request also becomes a 400 reply.
        try {
            updateFavoriteItem(data, callback);
        } catch (Exception e) {
            JsonObject response = new JsonObject();
            response.addProperty("status", 400);
            response.addProperty("message", "invalid parameter");
            response.addProperty("updated", false);
            callback.onResponse(response);
        }
    }
}
