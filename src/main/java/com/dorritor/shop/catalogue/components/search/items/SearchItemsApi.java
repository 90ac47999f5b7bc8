/*
 * Chains two API calls: CatalogSearchModel.searchItems, then, on success, CatalogModel.readItems
 * for the online IDs it found. Only a search failure reaches onFailure. A failed catalogue read,
 * or a result without IDs, still reports success with a null ItemList, so callers must handle that
 * case.
 */
package com.dorritor.shop.catalogue.components.search.items;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.catalog.CatalogModel;
import com.dorritor.ja.catalogue.models.api.catalog.ItemList;
import com.dorritor.ja.catalogue.models.api.catalog_search.CatalogSearchModel;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

import java.util.ArrayList;
import java.util.List;

/**
 * Item search: searches the items, then reads their catalogue data so each result can be merged
 * with it.
 */
public final class SearchItemsApi {

    public interface SearchCallback {
        /** catalogItems is null when the catalogue read failed. */
        void onSuccess(@NonNull SearchedItems searchedItems, @Nullable ItemList catalogItems);

        void onFailure(int error);
    }

    private SearchItemsApi() {
    }

    /** Searches one page (Start "api_limit_count" items) from parameters.start on. */
    public static void searchItemsInternal(@NonNull SearchParameters parameters, @NonNull final SearchCallback callback) {
        final Start start = MobileAppModel.getInstance().getCachedStart();
        // Without a cached Start the limit passed on is 0.
        final int limit = start == null ? 0 : start.getInt("api_limit_count");
        CatalogSearchModel.getInstance().searchItems(parameters, limit, new ApiCallback<SearchedItems>() {
            @Override
            public void onSuccess(@NonNull final SearchedItems searchedItems) {
                // Items without an onlineID are left out of the lookup but stay in searchedItems,
                // so three hits with one null ID request only two catalogue items.
                final List<String> ids = new ArrayList<>();
                if (searchedItems.items != null) {
                    for (SearchedItems.Item item : searchedItems.items) {
                        if (item.onlineID != null) {
                            ids.add(item.onlineID);
                        }
                    }
                }
                // The second request is skipped when there is nothing to read, including when the
                // items list is null.
                if (ids.isEmpty()) {
                    callback.onSuccess(searchedItems, null);
                    return;
                }
                CatalogModel.getInstance().readItems(ids.toArray(new String[0]), new ApiCallback<ItemList>() {
                    @Override
                    public void onSuccess(@NonNull ItemList catalogItems) {
                        callback.onSuccess(searchedItems, catalogItems);
                    }

                    @Override
                    public void onFailure(int statusCode, @Nullable ItemList body) {
                        // The search result is still delivered, and the status code of the failed
                        // read is discarded.
                        callback.onSuccess(searchedItems, null);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, @Nullable SearchedItems body) {
                // Only the status code is passed on; the body is dropped.
                callback.onFailure(statusCode);
            }
        });
    }
}
