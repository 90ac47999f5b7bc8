/*
 * Static helper that takes the product number out of a favourite item's id.
 */
package com.dorritor.ja.catalogue.components.collection.favorite_item;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.collection.Favorites;

public final class FavoriteItemHelper {

    private FavoriteItemHelper() {
    }

    /**
     * The product number of a favourite item, whose id is "productId-colorCode" (the part before the
     * last "-"); null when the id has no such form.
     */
    @Nullable
    public static String retrieveProductNumberFromEntryId(@NonNull Favorites.FavoritesEntry entry) {
        final String id = entry.getId();
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Example: "1234-56" gives "1234", and "a-b-56" gives "a-b".
        final int dash = id.lastIndexOf('-');
        // dash > 0 also rejects a leading dash, so "-56" and "1234" (dash -1) both give null.
        return dash > 0 ? id.substring(0, dash) : null;
    }
}
