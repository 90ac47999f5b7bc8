/*
 * Fetches catalogue data for a set of item ids through one unauthenticated ApiTask and delivers
 * the ItemList to the caller's callback.
 */
package com.dorritor.ja.catalogue.models.api.catalog;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.catalog.ReadItemsClient;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;

/**
 * Catalogue data (store data per SKU) of given items.
 */
public class CatalogModel extends ApiModel {

    private CatalogModel() {
    }

    @NonNull
    public static CatalogModel getInstance() {
        return MainApplication.getInstance().getSingleton(CatalogModel.class);
    }

    public void readItems(@NonNull String[] onlineIds, @NonNull ApiCallback<ItemList> callback) {
        // The ids are joined with commas, so {"a1", "b2"} is sent as ids=a1,b2. The task is not
        // authenticated, so a 401 goes straight to handleError, without a token refresh.
        new ApiTask<>(this, ReadItemsClient::new, callback)
                .params(null, new QueryParam("ids", TextUtils.join(",", onlineIds)))
                .run();
    }
}
