/*
 * Holds one page of an item search as parsed from the response: total and count describe the page,
 * each item carries its SKUs and promotion meta, and facet and aggregations stay untyped Object
 * arrays. An item finds its default SKU by matching defaultSKU against the ids of its own SKUs.
 */
package com.dorritor.ja.catalogue.models.api.catalog_search;

import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.common.HtmlText;
import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * One page of an item search. salesStart is in milliseconds.
 */
public class SearchedItems extends ApiResponse {
    public int total;
    public int count;
    public Item[] items;
    public Facet facet;
    public Aggregations aggregations;

    public static class Facet implements Serializable {
        public Object[] categories;
    }

    public static class Aggregations implements Serializable {
        public Object[] colors;
    }

    public static class Item implements Serializable {
        public String onlineID;
        public String name;
        public String image_url;
        public String defaultSKU;
        public SKU[] SKUs;
        public Meta meta;

        /** The SKU whose id is defaultSKU, or null. */
        @Nullable
        public SKU getDefaultSKUObject() {
            // A null SKUs array or no matching id yields null, and the first match wins when ids
            // repeat. A SKU with a null id is skipped rather than compared. With defaultSKU null
            // no SKU matches, since equals(null) is false.
            if (SKUs != null) {
                for (SKU sku : SKUs) {
                    if (sku.id != null && sku.id.equals(defaultSKU)) {
                        return sku;
                    }
                }
            }
            return null;
        }

        public static class SKU implements Serializable {
            public String id;
            public String colorCode;
            /** The colour's image, also its swatch. */
            public String image_url;
            public String[] flags;
            public int currentPrice;
            public long salesStart;
            public boolean limitedOffer;
            public boolean multiBuy;
            public boolean discount;
            public boolean onlineOnly;
        }

        public static class Meta implements Serializable {
            public Promotion promotion;
            public HtmlText termLimitSalesMsg;

            public static class Promotion implements Serializable {
                /** "1" when the promotion is active. */
                public String kingPromoFlg;
                public String kingPromoPrice;
            }
        }
    }
}
