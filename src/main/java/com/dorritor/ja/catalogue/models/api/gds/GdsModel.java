/*
 * Keeps the cart badge count in step with the shop system. setGdsConnectEnable must run first to
 * switch the connection on from Config; only after that does updatePreferenceCartNumIfNeed fetch
 * the count. The fetched value is written to preferences rather than handed to a caller, so
 * whatever reads cart_num sees it.
 */
package com.dorritor.ja.catalogue.models.api.gds;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.Config;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.gds.ReadCartNumClient;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;

/**
 * The cart count from the shop system (GDS), kept in preference "cart_num" for the cart badge.
 */
public class GdsModel extends ApiModel {
    /**
     * volatile, so a flag set on one thread is seen by the thread that later checks it. It stays
     * false until setGdsConnectEnable runs.
     */
    private volatile boolean mConnectEnabled;

    private GdsModel() {
    }

    @NonNull
    public static GdsModel getInstance() {
        return MainApplication.getInstance().getSingleton(GdsModel.class);
    }

    /**
     * Turns the connection on where the country has GDS.
     */
    public void setGdsConnectEnable() {
        // Evaluated again on each call, so this also switches the connection off where GDS is not
        // available.
        mConnectEnabled = Config.getInstance().isGdsAvailable();
    }

    /**
     * Reads the cart count when the connection is on and stores it when it changed; failures are
     * silent.
     */
    public void updatePreferenceCartNumIfNeed() {
        // Skips the request when the flag is off or no access token is stored (getAccessToken
        // returns an empty string).
        if (!mConnectEnabled || new AppPreferences(getContext()).getAccessToken().isEmpty()) {
            return;
        }
        // The callback is null, so the result only reaches beforeSucceed. The no_error_dialog
        // option keeps failures quiet, and caching is off.
        new ApiTask<CartNum>(this, ReadCartNumClient::new, null)
                .authenticated()
                .cacheAble(false)
                .params(new RequestOptions[]{new RequestOptions("no_error_dialog", true)},
                        new QueryParam("region", Config.getInstance().getGdsRegion()))
                .beforeSucceed(body -> {
                    AppPreferences prefs = new AppPreferences(getContext());
                    // Writes only on a change: with 2 stored, a fetched 2 leaves preferences
                    // untouched and a fetched 3 stores 3. A missing preference reads as 0, so a
                    // first count of 0 is not written.
                    if (prefs.getInt("cart_num", 0) != body.cart_num) {
                        prefs.edit().putInt("cart_num", body.cart_num).apply();
                    }
                })
                .run();
    }
}
