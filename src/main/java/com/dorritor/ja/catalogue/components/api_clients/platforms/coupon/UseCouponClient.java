/*
 * Sets ApiClient up to send POST requests whose replies are read as UseCouponResponse; nothing
 * else is configured.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.coupon;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class UseCouponClient extends ApiClient<UseCouponResponse> {
    public UseCouponClient(@NonNull Context context) {
        super(context, POST);
    }
}
