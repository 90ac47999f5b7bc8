/*
 * Types one page of favourite items: each entry adds params to the id and time from
 * FavoritesEntry, holding the item name, the image path, the promotion meta and its SKUs.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import com.dorritor.ja.catalogue.components.common.HtmlText;

import java.io.Serializable;

/**
 * Favourite items; an entry id is "onlineID-colorCode".
 */
public class FavoriteItems extends Favorites {
    public Entry[] entries;

    @Override
    public Entry[] getEntries() {
        // A missing entries array reads as a new empty array on each call, so callers can loop
        // without a null check; the field itself stays null.
        return entries == null ? new Entry[0] : entries;
    }

    public static class Entry extends FavoritesEntry {
        public Params params;

        public static class Params implements Serializable {
            public String name;
            public String img_path;
            public Meta meta;
            public SKU[] SKUs;

            public static class Meta implements Serializable {
                public Promotion promotion;
                public HtmlText termLimitSalesMsg;

                public static class Promotion implements Serializable {
                    public String kingPromoFlg;
                    public String kingPromoPrice;
                }
            }

            /**
             * Carries the same fields as the search result's SKU except image_url, and the two
             * types are unrelated, so one cannot be passed where the other is expected.
             */
            public static class SKU implements Serializable {
                public String id;
                public String colorCode;
                /** Milliseconds since the epoch. */
                public long salesStart;
                public String[] flags;
                public boolean limitedOffer;
                public boolean multiBuy;
                public boolean discount;
                public boolean onlineOnly;
                public int currentPrice;
            }
        }
    }
}
