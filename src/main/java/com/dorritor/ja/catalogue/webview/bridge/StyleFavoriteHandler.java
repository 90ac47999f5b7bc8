/*
 * Adds or removes a saved style from the logged-in user's favorites, keyed by the "style_id"
 * bridge parameter, through CollectionModel, and replies with JSON "status", "message" and
 * "updated". Missing parameters and a logged-out session throw InvalidParameterException inside
 * updateFavoriteStyle, which handle converts to a 400 reply with updated false.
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

public class StyleFavoriteHandler implements BridgeHandler {

    private void updateFavoriteStyle(Uri data, final ResponseCallback callback) {
        String styleId = data.getQueryParameter("style_id");
        String collectioned = data.getQueryParameter("collectioned");

        // Both style_id and collectioned must be present; an empty string counts as present.
        if (styleId == null || collectioned == null) {
            throw new InvalidParameterException();
        }

        boolean loggedIn = CartSession.getInstance().isLoggedIn();
        // Logged-out users get the same 400 reply as missing parameters, with no message field.
        if (!loggedIn) {
            throw new InvalidParameterException();
        }

        // Shared by create and delete; errors forward the API status code, and message is null
        // when the API returned no model.
        ApiCallback<CollectionApiStatus> callbackForApi = new ApiCallback<CollectionApiStatus>() {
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

        // Only the exact string "true" creates; any other value, such as "false", deletes the
        // style.
        if (TextUtils.equals(collectioned, "true")) {
            CollectionModel.getInstance().createFavoriteStyleWithoutErrorDialog(styleId, callbackForApi);
        } else {
            CollectionModel.getInstance().deleteFavoriteStyleWithoutErrorDialog(styleId, callbackForApi);
        }
    }

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull final ResponseCallback callback) {
        // Only InvalidParameterException is caught; other exceptions from starting the request
        // propagate, unlike ItemFavoriteHandler, which catches every Exception.
        try {
            updateFavoriteStyle(data, callback);
        } catch (InvalidParameterException e) {
            JsonObject response = new JsonObject();
            response.addProperty("status", 400);
            response.addProperty("updated", false);
            callback.onResponse(response);
        }
    }
}
