/*
 * One authenticated call reads the order history through ReadOrderHistoryClient with the caller's
 * options. getCachedOrderHistory returns the @Cached mOrderHistory field as it stands, which is
 * null until set; nothing in this class assigns it.
 */
package com.dorritor.ja.catalogue.models.api.order;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.order.ReadOrderHistoryClient;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

/**
 * The member's order history; ClientRefresher drops its client cache when an order page closes.
 */
public class OrderModel extends ApiModel {
    @Cached
    private OrderHistory mOrderHistory;

    private OrderModel() {
    }

    @NonNull
    public static OrderModel getInstance() {
        return MainApplication.getInstance().getSingleton(OrderModel.class);
    }

    public void readOrderHistory(@NonNull ApiCallback<OrderHistory> callback, RequestOptions... options) {
        // authenticated() is applied to every call. Options pass through unchanged, and a call
        // with none passes an empty array.
        new ApiTask<>(this, ReadOrderHistoryClient::new, callback).authenticated().params(options).run();
    }

    @Nullable
    public OrderHistory getCachedOrderHistory() {
        return mOrderHistory;
    }
}
