/*
 * Fetches the coupon list and marks a coupon used, each through an authenticated ApiTask.
 * getCachedCouponList returns the @Cached field as it stands, null until it is set, without making
 * a request.
 */
package com.dorritor.ja.catalogue.models.api.coupon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.coupon.GetCouponsClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.coupon.UseCouponClient;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

/**
 * The member's coupons and their use at the till or in the online shop.
 */
public class CouponModel extends ApiModel {
    @Cached
    private CouponList mCouponList;

    private CouponModel() {
    }

    @NonNull
    public static CouponModel getInstance() {
        return MainApplication.getInstance().getSingleton(CouponModel.class);
    }

    public void getCoupons(@NonNull ApiCallback<CouponList> callback, RequestOptions... options) {
        // Options go to the task unchanged, so callers choose per call how the read is handled;
        // caching is not turned off here, unlike in useCoupon.
        new ApiTask<>(this, GetCouponsClient::new, callback).authenticated().params(options).run();
    }

    @Nullable
    public CouponList getCachedCouponList() {
        return mCouponList;
    }

    /**
     * Marks a coupon used; category is "store" or "ec".
     */
    public void useCoupon(@NonNull String couponId, @NonNull String category, @Nullable String usageToken, @NonNull ApiCallback<UseStatus> callback) {
        // Takes no RequestOptions and turns caching off. couponId, category and usageToken go as
        // form fields, and usageToken is passed even when null, leaving a null value to FormParam.
        new ApiTask<>(this, UseCouponClient::new, callback)
                .authenticated()
                .cacheAble(false)
                .params(null,
                        new FormParam("coupon_id", couponId),
                        new FormParam("category", category),
                        new FormParam("usage_token", usageToken))
                .run();
    }
}
