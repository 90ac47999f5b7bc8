/*
 * Types the member's coupon list. Each entry pairs the member's own coupon id and its delivery and
 * use record with the shared coupon definition: its flags, its validity window and the image under
 * sp.
 */
package com.dorritor.ja.catalogue.models.api.coupon;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The member's coupons. Times are epoch seconds; 0 means not set.
 */
public class CouponList extends ApiResponse {
    public Coupons[] coupons;

    public static class Coupons implements Serializable {
        public String member_coupon_id;
        public UsageData usage_data;
        public Coupon coupon;

        public static class UsageData implements Serializable {
            public long delivered_at;
            public long used_at;
            /**
             * The value that CouponModel.useCoupon accepts as its nullable usageToken.
             */
            public String usage_token;
        }

        /**
         * type is a bit set, so 3 means both store (1) and online shop (2); test each bit rather
         * than comparing with 1 or 2.
         */
        public static class Coupon implements Serializable {
            public String id;
            public String code;
            public String name;
            /** Type bits: 1 store, 2 online shop. */
            public int type;
            /** 1 when a barcode is shown. */
            public int has_barcode;
            /** 1 when it can be used together with other coupons. */
            public int combinable;
            public int max_count;
            public long start_at;
            /**
             * These times are in seconds, so multiply by 1000 before comparing them with
             * System.currentTimeMillis().
             */
            public long end_at;
            public Images images;

            public static class Images implements Serializable {
                public Image sp;

                public static class Image implements Serializable {
                    public String url;
                }
            }
        }
    }
}
