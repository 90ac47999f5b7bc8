/*
 * Types a page of favourite stores, each entry carrying the store's numeric id, name and address;
 * getEntries turns a null entries array into an empty one.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import java.io.Serializable;

/**
 * Favourite stores; an entry id is the store number.
 */
public class FavoriteStores extends Favorites {
    public Entry[] entries;

    @Override
    public Entry[] getEntries() {
        return entries == null ? new Entry[0] : entries;
    }

    public static class Entry extends FavoritesEntry {
        public Params params;

        public static class Params implements Serializable {
            public int store_id;
            public String store_name;
            public String address;
        }
    }
}
