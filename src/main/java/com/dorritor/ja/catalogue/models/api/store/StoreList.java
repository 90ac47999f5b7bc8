/*
 * One search page holds total and the stores on this page. Each store has ids, an image, name,
 * address, distance, coordinates, phone, per-day opening times, an open_hours string and category
 * labels. StoreDetails.Result extends Store, so fields added here also appear in detail responses.
 */
package com.dorritor.ja.catalogue.models.api.store;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * One page of a store search, nearest first when searched by location.
 */
public class StoreList extends ApiResponse {
    public Result result;

    public static class Result implements Serializable {
        public int total;
        public Store[] stores;

        /**
         * A store; opening times are "HH:mm" strings per weekday and holidays, distance is in
         * kilometres, lat and lon are decimal strings.
         */
        public static class Store implements Serializable {
            /**
             * This is an int, while ims_store_id is a String; they are separate ids.
             */
            public int store_id;
            /** The store id of the catalog's store-specific pages. */
            public String ims_store_id;
            public String image_url;
            public String store_name;
            public String address;
            /**
             * Kept as text, so parse it before comparing, for example "1.5" for 1.5 km.
             */
            public String distance;
            public String lat;
            public String lon;
            public String phone;
            /**
             * Each day has an open and close pair; the hol_ fields are the holiday times.
             */
            public String sun_open_at;
            public String sun_close_at;
            public String mon_open_at;
            public String mon_close_at;
            public String tue_open_at;
            public String tue_close_at;
            public String wed_open_at;
            public String wed_close_at;
            public String thu_open_at;
            public String thu_close_at;
            public String fri_open_at;
            public String fri_close_at;
            public String sat_open_at;
            public String sat_close_at;
            public String hol_open_at;
            public String hol_close_at;
            public String open_hours;
            public CategoryLabel[] category_label;

            public static class CategoryLabel implements Serializable {
                public String name;
            }
        }
    }
}
