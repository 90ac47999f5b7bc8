/*
 * Maps the catalogue read's JSON body: a list of items, each with its SKUs, per-SKU store data and
 * meta text. Field names are the JSON keys, mixed case included.
 */
package com.dorritor.ja.catalogue.models.api.catalog;

import com.dorritor.ja.catalogue.components.common.HtmlText;
import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * Catalogue data of items, with per-SKU store data. salesStart is in milliseconds.
 */
public class ItemList extends ApiResponse {
    public Item[] items;

    /**
     * The nested classes implement Serializable because Java serialization of an ItemList also
     * writes every object reachable from its fields.
     */
    public static class Item implements Serializable {
        public String onlineID;
        public String defaultSKU;
        public SKU[] SKUs;
        public Meta meta;

        public static class SKU implements Serializable {
            public String id;
            public boolean onlineOnly;
            public StoreData storeData;

            public static class StoreData implements Serializable {
                public int limitedOfferPrice;
                public long salesStart;
                public boolean multiBuy;
                public boolean discount;
            }
        }

        public static class Meta implements Serializable {
            public HtmlText termLimitSalesMsg;
        }
    }
}
