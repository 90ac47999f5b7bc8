/*
 * Favourite stores page: reads and deletes through the store calls of CollectionModel and shows
 * each store's name and address. A tapped store opens the app's store_detail scheme URL. This page
 * sets no image on the rows.
 */
package com.dorritor.ja.catalogue.components.collection.favorite_store;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.collection.FavoritesPageFragment;
import com.dorritor.ja.catalogue.databinding.ViewFavoriteTileBinding;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteStores;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

/** The favourite stores page: a tap opens the store's detail, as a store row of the store search does. */
public class FavoriteStoreFragment extends FavoritesPageFragment {

    @NonNull
    @Override
    public String getScreenName() {
        return "/wishlist/stores/";
    }

    @NonNull
    @Override
    protected CollectionModel.SummaryType getSummaryType() {
        return CollectionModel.SummaryType.STORE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void readFavorites(int limit, long sinceTimestamp, @NonNull ApiCallback<Favorites> callback) {
        // As on the other pages, the raw cast passes the callback unchecked; bindEntry casts each
        // entry to FavoriteStores.Entry.
        CollectionModel.getInstance().readFavoriteStores(limit, sinceTimestamp, (ApiCallback) callback);
    }

    @Override
    protected void deleteFavorite(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        CollectionModel.getInstance().deleteFavoriteStore(id, callback);
    }

    @Nullable
    @Override
    protected Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry) {
        // The entry id is sent as store_no with transition push; unlike the item and style pages,
        // this link is always built and never null.
        final WebSchemeHandler.UrlBuilder builder = new WebSchemeHandler.UrlBuilder("catalogueapp://store_detail");
        builder.appendParam("store_no", entry.getId());
        builder.appendParam("transition", "push");
        return builder.build();
    }

    @Override
    protected void bindEntry(@NonNull ViewFavoriteTileBinding binding, @NonNull Favorites.FavoritesEntry entry) {
        final FavoriteStores.Entry.Params params = ((FavoriteStores.Entry) entry).params;
        // Without params the id stands in for the name, and the second line is null.
        binding.setTexts(params != null ? params.store_name : entry.getId(), params != null ? params.address : null);
    }
}
