/*
 * Builds every favourite request as an authenticated ApiTask. readSummary sends the kind as a
 * lower-case type query, readList adds a page size and an optional cursor for the three list
 * reads, and change posts one id as a form field for the add and remove calls. Each public method
 * only picks the client factory and the dialog flag, so the paging and parameter rules live in the
 * two private helpers. The summary and change calls turn caching off with cacheAble(false), and
 * the error-dialog choice travels as a request option.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.CreateFavoriteItemClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.CreateFavoriteStoreClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.CreateFavoriteStyleClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.DeleteFavoriteItemClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.DeleteFavoriteStoreClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.DeleteFavoriteStyleClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.ReadFavoriteItemsClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.ReadFavoriteStoresClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.ReadFavoriteStylesClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.collection.ReadSummaryClient;
import com.dorritor.ja.catalogue.http.client.ApiClient;
import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.ParamUtils;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;

import java.util.function.Function;

/**
 * Favourite items, styles and stores of the member: the id summary, the paged lists, and adding
 * and removing. The summary and list reads are never answered from the client cache, so a change
 * shows at once.
 */
public class CollectionModel extends ApiModel {

    /**
     * The constant's name, lower-cased, becomes the type query value: ITEM sends "item" and STORE
     * sends "store".
     */
    public enum SummaryType {
        ITEM, STYLE, STORE
    }

    private CollectionModel() {
    }

    @NonNull
    public static CollectionModel getInstance() {
        return MainApplication.getInstance().getSingleton(CollectionModel.class);
    }

    /**
     * Takes no RequestOptions, so the options argument is null and callers cannot alter the
     * handling the way the list reads allow.
     */
    public void readSummary(@NonNull SummaryType type, @NonNull ApiCallback<Summary> callback) {
        new ApiTask<>(this, ReadSummaryClient::new, callback)
                .authenticated()
                .cacheAble(false)
                .params(null, new QueryParam("type", type.name().toLowerCase()))
                .run();
    }

    /**
     * One page of favourite items: limit entries older than sinceTimestamp (0 = from the newest).
     */
    public void readFavoriteItems(int limit, long sinceTimestamp, @NonNull ApiCallback<FavoriteItems> callback, RequestOptions... options) {
        readList(ReadFavoriteItemsClient::new, limit, sinceTimestamp, callback, options);
    }

    public void readFavoriteStyles(int limit, long sinceTimestamp, @NonNull ApiCallback<FavoriteStyles> callback, RequestOptions... options) {
        readList(ReadFavoriteStylesClient::new, limit, sinceTimestamp, callback, options);
    }

    public void readFavoriteStores(int limit, long sinceTimestamp, @NonNull ApiCallback<FavoriteStores> callback, RequestOptions... options) {
        readList(ReadFavoriteStoresClient::new, limit, sinceTimestamp, callback, options);
    }

    /**
     * Shared by the three list reads. The factory picks the endpoint and the response type F, so
     * each caller's callback is typed to its own Favorites subclass.
     */
    private <F extends Favorites> void readList(Function<Context, ? extends ApiClient<? extends ApiClientResponse<F>>> factory,
                                                int limit, long sinceTimestamp, ApiCallback<F> callback, RequestOptions... options) {
        // The caller's options come first. A zero sinceTimestamp sends no since_timestamp at all
        // (ParamUtils.empty()), while any other value is sent as is; for example an
        // oldest_timestamp of 5000 from the last page goes out as since_timestamp=5000. limit is
        // sent unchecked, including 0 or negative values.
        new ApiTask<>(this, factory, callback)
                .authenticated()
                .params(options,
                        new QueryParam("limit", limit),
                        sinceTimestamp != 0 ? new QueryParam("since_timestamp", sinceTimestamp) : ParamUtils.empty())
                .run();
    }

    /**
     * These two item calls send no_error_dialog false, so errors keep their dialog; the
     * WithoutErrorDialog variants below send true.
     */
    public void createFavoriteItem(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(CreateFavoriteItemClient::new, id, callback, false);
    }

    public void deleteFavoriteItem(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(DeleteFavoriteItemClient::new, id, callback, false);
    }

    public void createFavoriteItemWithoutErrorDialog(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(CreateFavoriteItemClient::new, id, callback, true);
    }

    public void deleteFavoriteItemWithoutErrorDialog(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(DeleteFavoriteItemClient::new, id, callback, true);
    }

    /**
     * Styles only have the variants without an error dialog.
     */
    public void createFavoriteStyleWithoutErrorDialog(@NonNull String styleId, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(CreateFavoriteStyleClient::new, styleId, callback, true);
    }

    public void deleteFavoriteStyleWithoutErrorDialog(@NonNull String styleId, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(DeleteFavoriteStyleClient::new, styleId, callback, true);
    }

    /**
     * Stores only have the variants with the error dialog, and the id field carries the store
     * number.
     */
    public void createFavoriteStore(@NonNull String storeNo, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(CreateFavoriteStoreClient::new, storeNo, callback, false);
    }

    public void deleteFavoriteStore(@NonNull String storeNo, @NonNull ApiCallback<CollectionApiStatus> callback) {
        change(DeleteFavoriteStoreClient::new, storeNo, callback, false);
    }

    /**
     * Sends the id as the form field "id" for every kind, so the endpoint chosen by the factory
     * decides whether it names an item, a style or a store. The caller's options are not taken:
     * the only request option is no_error_dialog, the call is authenticated, and caching is turned
     * off.
     */
    private void change(Function<Context, ? extends ApiClient<? extends ApiClientResponse<CollectionApiStatus>>> factory,
                        String id, ApiCallback<CollectionApiStatus> callback, boolean noErrorDialog) {
        new ApiTask<>(this, factory, callback)
                .authenticated()
                .cacheAble(false)
                .params(new RequestOptions[]{new RequestOptions("no_error_dialog", noErrorDialog)}, new FormParam("id", id))
                .run();
    }
}
