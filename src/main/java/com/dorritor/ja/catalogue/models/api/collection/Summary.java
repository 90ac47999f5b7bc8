/*
 * Types the favourite summary response. Item ids sit one level deeper under onlineStore, while
 * styles and stores are flat arrays, and every id is in a field spelled Id. The type that
 * readSummary sends decides which kind is asked for.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The ids of all favourites of one kind: items ("onlineID-colorCode"), styles, or stores (the
 * store number).
 */
public class Summary extends ApiResponse {
    public Item item;
    public Style[] style;
    public Store[] store;

    public static class Item implements Serializable {
        public OnlineStore[] onlineStore;

        public static class OnlineStore implements Serializable {
            public String Id;
        }
    }

    public static class Style implements Serializable {
        public String Id;
    }

    public static class Store implements Serializable {
        public String Id;
    }
}
