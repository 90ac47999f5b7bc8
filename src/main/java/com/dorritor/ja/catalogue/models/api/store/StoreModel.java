/*
 * Builds the request for each store call and hands it to an ApiTask. The calls are the area list
 * with caller options, a paged search whose filters become query parameters, and a store-detail
 * read by number and language. The getters return the @Cached mAreaList and mStoreList as they
 * stand; store details are not kept.
 */
package com.dorritor.ja.catalogue.models.api.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.store.GetStoreDetailsClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.store.ReadAreaListClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.store.SearchStoresClient;
import com.dorritor.ja.catalogue.http.client.ParamUtils;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.http.client.RequestParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

import java.util.ArrayList;
import java.util.List;

/**
 * Store search, the area list and store details.
 */
public class StoreModel extends ApiModel {
    @Cached
    private AreaList mAreaList;
    @Cached
    private StoreList mStoreList;

    private StoreModel() {
    }

    @NonNull
    public static StoreModel getInstance() {
        return MainApplication.getInstance().getSingleton(StoreModel.class);
    }

    public void readAreaList(@NonNull ApiCallback<AreaList> callback, RequestOptions... options) {
        new ApiTask<>(this, ReadAreaListClient::new, callback).params(options).run();
    }

    @Nullable
    public AreaList getCachedAreaList() {
        return mAreaList;
    }

    /**
     * Searches stores by the filters, page from 1. latitude/longitude (may be null) order the
     * result by distance and, with params.distance, limit it.
     */
    public void searchStores(int page, @NonNull StoreSearchParams params, @Nullable Double latitude, @Nullable Double longitude,
                             @NonNull ApiCallback<StoreList> callback, RequestOptions... options) {
        // Parameters go in a fixed order: page, keyword, area_code and distance, then size,
        // facilities, parking, lat and lon when present. When keyword, area_code or distance is
        // null, ParamUtils.empty() is added in its place.
        List<RequestParam> list = new ArrayList<>();
        list.add(new QueryParam("page", page));
        list.add(params.keyword != null ? new QueryParam("keyword", params.keyword) : ParamUtils.empty());
        list.add(params.areaCode != null ? new QueryParam("area_code", params.areaCode) : ParamUtils.empty());
        list.add(params.distance != null ? new QueryParam("distance", params.distance) : ParamUtils.empty());
        if (params.size != null) {
            // Large sends "large"; ExtraLarge sends "extra_large".
            list.add(new QueryParam("size", params.size == StoreSearchParams.Size.Large ? "large" : "extra_large"));
        }
        if (params.facilities != null && !params.facilities.isEmpty()) {
            // EnumSet iterates in declaration order, so {Maternity, Kids} sends
            // facilities=kids,maternity; a comma goes before every name but the first. An empty
            // set sends nothing.
            StringBuilder sb = new StringBuilder();
            for (StoreSearchParams.Facility facility : params.facilities) {
                sb.append(sb.length() > 0 ? "," : "").append(facility.name().toLowerCase());
            }
            list.add(new QueryParam("facilities", sb.toString()));
        }
        // ParkingFilter has only True, so null sends no parking parameter at all rather than
        // false.
        if (params.parking == StoreSearchParams.ParkingFilter.True) {
            list.add(new QueryParam("parking", "true"));
        }
        // Latitude and longitude are sent only as a pair. If either is null both are left out, so
        // latitude 35.5 with a null longitude searches without location.
        if (latitude != null && longitude != null) {
            list.add(new QueryParam("lat", String.valueOf(latitude)));
            list.add(new QueryParam("lon", String.valueOf(longitude)));
        }
        // The caller options go first and the built list, as an array, goes second.
        new ApiTask<>(this, SearchStoresClient::new, callback).params(options, list.toArray(new RequestParam[0])).run();
    }

    @Nullable
    public StoreList getCachedStoreList() {
        return mStoreList;
    }

    public void getStoreDetails(@NonNull StoreDetailRequest request, @NonNull ApiCallback<StoreDetails> callback) {
        // For example, storeNo 12 with English sends store_no=12 and language=english; no caller
        // options are passed.
        new ApiTask<>(this, GetStoreDetailsClient::new, callback)
                .params(null,
                        new QueryParam("store_no", request.storeNo),
                        new QueryParam("language", request.language == null ? "default" : request.language.name().toLowerCase()))
                .run();
    }
}
