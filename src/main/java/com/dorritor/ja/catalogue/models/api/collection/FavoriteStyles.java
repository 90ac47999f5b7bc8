/*
 * Types a page of favourite styles whose entries carry an image path and a link; getEntries
 * returns an empty array in place of a null entries array.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import java.io.Serializable;

/**
 * Favourite styles; an entry id is the style id.
 */
public class FavoriteStyles extends Favorites {
    public Entry[] entries;

    @Override
    public Entry[] getEntries() {
        return entries == null ? new Entry[0] : entries;
    }

    public static class Entry extends FavoritesEntry {
        public Params params;

        public static class Params implements Serializable {
            public String img_path;
            public String link;
        }
    }
}
