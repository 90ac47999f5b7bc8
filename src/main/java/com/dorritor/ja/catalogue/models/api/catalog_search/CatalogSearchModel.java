/*
 * Runs the item search as one unauthenticated ApiTask, turning a SearchParameters into query
 * parameters and delivering SearchedItems to the callback.
 */
package com.dorritor.ja.catalogue.models.api.catalog_search;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.catalog_search.SearchItemsClient;
import com.dorritor.ja.catalogue.http.client.ParamUtils;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;

/**
 * The item search.
 */
public class CatalogSearchModel extends ApiModel {

    private CatalogSearchModel() {
    }

    @NonNull
    public static CatalogSearchModel getInstance() {
        return MainApplication.getInstance().getSingleton(CatalogSearchModel.class);
    }

    /**
     * Searches limit items from params.start on.
     */
    public void searchItems(@NonNull SearchParameters params, int limit, @NonNull ApiCallback<SearchedItems> callback) {
        // start is clamped at 0, so -20 is sent as 0, while limit is sent as given. Each null
        // field is passed as ParamUtils.empty() instead of a named parameter. Enum names are
        // lower-cased, so SalesStart is sent as salesstart and Desc as desc. The locale is sent as
        // Locale.toString, for example ja_JP for Locale.JAPAN.
        new ApiTask<>(this, SearchItemsClient::new, callback)
                .params(null,
                        new QueryParam("start", Math.max(params.start, 0)),
                        new QueryParam("limit", limit),
                        params.q != null ? new QueryParam("q", params.q) : ParamUtils.empty(),
                        params.onlineCategory != null ? new QueryParam("category", params.onlineCategory) : ParamUtils.empty(),
                        params.sort != null ? new QueryParam("sort", params.sort.name().toLowerCase()) : ParamUtils.empty(),
                        params.order != null ? new QueryParam("order", params.order.name().toLowerCase()) : ParamUtils.empty(),
                        params.locale != null ? new QueryParam("locale", params.locale.toString()) : ParamUtils.empty())
                .run();
    }
}
