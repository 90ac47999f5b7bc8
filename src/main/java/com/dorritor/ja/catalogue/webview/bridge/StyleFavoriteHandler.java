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

import java.security.InvalidParameterException;

import b.c.d.o;

public class StyleFavoriteHandler implements BridgeHandler {

    /**
     * Throws InvalidParameterException when "style_id" or "collectioned" is missing, or when the
     * user is not logged in.
     */
    private void updateFavoriteStyle(Uri data, final ResponseCallback callback) {
        String styleId = data.getQueryParameter("style_id");
        String collectioned = data.getQueryParameter("collectioned");

        if (styleId == null || collectioned == null) {
            throw new InvalidParameterException();
        }

        boolean loggedIn = CartSession.getInstance().isLoggedIn();
        if (!loggedIn) {
            throw new InvalidParameterException();
        }

        ApiCallback<CollectionApiStatus> callbackForApi = new ApiCallback<CollectionApiStatus>() {
            @Override
            public void onError(int statusCode, @Nullable CollectionApiStatus model) {
                o response = new o();
                // The server's status code is passed through unchanged. "message" is null when no
                // model came back.
                response.y("status", statusCode);
                response.z("message", model != null ? model.message : null);
                response.x("updated", false);
                callback.onResponse(response);
            }

            @Override
            public void onSuccess(@NonNull CollectionApiStatus model) {
                o response = new o();
                response.y("status", 200);
                response.z("message", model.message);
                response.x("updated", true);
                callback.onResponse(response);
            }
        };

        // Only the exact string "true" adds the favorite. Any other value removes it.
        if (TextUtils.equals(collectioned, "true")) {
            CollectionModel.getInstance().createFavoriteStyleWithoutErrorDialog(styleId, callbackForApi);
        } else {
            CollectionModel.getInstance().deleteFavoriteStyleWithoutErrorDialog(styleId, callbackForApi);
        }
    }

    @Override
    public void handle(@NonNull WebViewFragment target, @NonNull WebView webView, @NonNull String serviceName, @NonNull Uri data, @NonNull final ResponseCallback callback) {
        try {
            updateFavoriteStyle(data, callback);
        } catch (InvalidParameterException e) {
            o response = new o();
            response.y("status", 400);
            response.x("updated", false);
            callback.onResponse(response);
        }
    }
}
