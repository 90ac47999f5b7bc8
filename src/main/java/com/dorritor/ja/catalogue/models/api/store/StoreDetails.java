/*
 * Detail response: an array of Result, each one a StoreList store plus recruit URLs and a news
 * string.
 */
package com.dorritor.ja.catalogue.models.api.store;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the store-detail read; result[0] is the store.
 */
public class StoreDetails extends ApiResponse {
    public Result[] result;

    /**
     * A store with its detail fields.
     */
    public static class Result extends StoreList.Result.Store {
        public String recruit_url;
        public String regional_recruit_url;
        public String news;
    }
}
