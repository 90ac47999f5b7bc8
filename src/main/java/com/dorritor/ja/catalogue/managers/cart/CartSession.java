/*
 * Answers session and feature questions for other code from stored preferences and the cached
 * Start configuration, holding only the application context. register must be called first; before
 * that, isLoggedIn and isActive return false.
 */
package com.dorritor.ja.catalogue.managers.cart;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.TabSetup;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

/**
 * The shopper's session as the app sees it: logged in once a member linkage is stored, plus the
 * feature switches that follow from the tabs configured in Start.
 */
public final class CartSession {

    private static final CartSession sInstance = new CartSession();

    private volatile Context appContext;

    private CartSession() {
    }

    @NonNull
    public static CartSession getInstance() {
        return sInstance;
    }

    public void register(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when a member linkage is stored. */
    public boolean isLoggedIn() {
        // A new AppPreferences is read at each call, so a linkage saved or cleared elsewhere shows
        // at once.
        return appContext != null && new AppPreferences(appContext).getLinkage() != null;
    }

    /** True while the logged-in session can hold a cart. */
    public boolean isActive() {
        return isLoggedIn();
    }

    /** Whether a link may be opened; every link is. */
    public boolean isAllowed(@NonNull Uri uri) {
        return true;
    }

    /** Flyers belong to the store tab: true when Start configures a "store" tab. */
    public boolean isChirashiEnabled() {
        return hasTab("store");
    }

    /** True when Start configures an item search tab. */
    public boolean isSearchItemEnabled() {
        return hasTab("itemsearch");
    }

    private static boolean hasTab(@NonNull String host) {
        // Without a cached Start, every feature check returns false, even if the tab URLs would
        // match.
        if (MobileAppModel.getInstance().getCachedStart() == null) return false;
        for (int position = 1; position <= 4; position++) {
            String url = TabSetup.getTabUrl(position);
            if (!TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost())) return true;
        }
        return false;
    }
}
