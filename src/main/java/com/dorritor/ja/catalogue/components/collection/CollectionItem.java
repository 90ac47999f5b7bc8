/*
 * Wraps one CollectionHolder so a cell can read its entry, id and favorite flag. Before setHolder,
 * getEntry returns null, getEntryId returns an empty string, isFavorite returns false and
 * setFavorite does nothing. setFavorite writes through to the shared holder, so the pager's row
 * sees the change.
 */
package com.dorritor.ja.catalogue.components.collection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.collection.Favorites;

/**
 * お気に入り表示のバインディング以外の一般機能
 */
public class CollectionItem<E extends Favorites.FavoritesEntry> {
    private FavoritesPager.CollectionHolder holder;

    @Nullable
    public E getEntry() {
        return holder == null ? null : (E) holder.getEntry();
    }

    @NonNull
    public String getEntryId() {
        return holder == null || holder.getEntry() == null ? "" : holder.getEntry().getId();
    }

    public boolean isFavorite() {
        return holder != null && holder.isFavorite();
    }

    public void setHolder(@NonNull FavoritesPager.CollectionHolder holder) {
        this.holder = holder;
    }

    public void setFavorite(boolean favorite) {
        if (holder != null) {
            holder.setFavorite(favorite);
        }
    }
}
