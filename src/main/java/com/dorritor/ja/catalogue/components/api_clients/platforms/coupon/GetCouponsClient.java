/*
 * Sets ApiClient up to send GET requests whose replies are read as GetCouponsResponse; nothing
 * else is configured here.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.coupon;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetCouponsClient extends ApiClient<GetCouponsResponse> {
    public GetCouponsClient(@NonNull Context context) {
        super(context, GET);
    }
}
