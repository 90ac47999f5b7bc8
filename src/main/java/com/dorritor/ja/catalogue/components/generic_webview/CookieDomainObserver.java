/*
 * Listens for changes of the start configuration and, once a configuration with a non-empty
 * "cart_domain" value arrives, turns on cookie acceptance in the app's CookieManager and persists
 * the cookie store. The cookie work is always posted to the main thread, whichever thread delivers
 * the change. Configurations without that value leave the CookieManager as it was; nothing here
 * turns acceptance off.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

/**
 * Applies the start configuration's cookie settings to the app's CookieManager whenever the
 * configuration changes: cookies are accepted once a cart domain (whose cookies hold the cart) is
 * configured.
 */
public class CookieDomainObserver implements ApiObserver<Start> {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CookieDomainObserver(@NonNull Context context) {
        // The application context is kept where available, so the observer holds no Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onChanged(@Nullable final Start start) {
        // A null configuration or a missing or empty cart_domain returns before any cookie work.
        if (start == null || TextUtils.isEmpty(start.get("cart_domain"))) {
            return;
        }
        // Runs on the main looper, whatever thread onChanged is called on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // flush writes the current cookies to persistent storage.
                cookieManager.flush();
            }
        });
    }
}
