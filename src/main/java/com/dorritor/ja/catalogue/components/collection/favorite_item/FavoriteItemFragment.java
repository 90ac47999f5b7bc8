/*
 * Favourite items page: reads and deletes through the item calls of CollectionModel and shows each
 * item's name, product number and image. A tapped item is linked through DeepLinkHelper, using
 * settings from the cached Start.
 */
package com.dorritor.ja.catalogue.components.collection.favorite_item;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.collection.FavoritesPageFragment;
import com.dorritor.ja.catalogue.components.common.DeepLinkHelper;
import com.dorritor.ja.catalogue.databinding.ViewFavoriteTileBinding;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteItems;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/** The favourite items page: a tap opens the item's page (Start "item_detail_base_url"). */
public class FavoriteItemFragment extends FavoritesPageFragment {

    @NonNull
    @Override
    public String getScreenName() {
        return "/wishlist/products/";
    }

    @NonNull
    @Override
    protected CollectionModel.SummaryType getSummaryType() {
        return CollectionModel.SummaryType.ITEM;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void readFavorites(int limit, long sinceTimestamp, @NonNull ApiCallback<Favorites> callback) {
        // The raw cast passes the ApiCallback<Favorites> to readFavoriteItems unchecked; bindEntry
        // later casts each entry to FavoriteItems.Entry.
        CollectionModel.getInstance().readFavoriteItems(limit, sinceTimestamp, (ApiCallback) callback);
    }

    @Override
    protected void deleteFavorite(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        CollectionModel.getInstance().deleteFavoriteItem(id, callback);
    }

    @Nullable
    @Override
    protected Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry) {
        final Start start = MobileAppModel.getInstance().getCachedStart();
        final String productNumber = FavoriteItemHelper.retrieveProductNumberFromEntryId(entry);
        // There is no link when Start is not cached, when the id yields no product number, or when
        // Start has no item_detail_base_url; the base URL only gates the link and is not passed
        // on.
        if (start == null || productNumber == null || TextUtils.isEmpty(start.get("item_detail_base_url"))) {
            return null;
        }
        // The transition type comes from Start's item_search_transition_type.
        return DeepLinkHelper.buildDeepLink(productNumber, start.getInt("item_search_transition_type"));
    }

    @Override
    protected void bindEntry(@NonNull ViewFavoriteTileBinding binding, @NonNull Favorites.FavoritesEntry entry) {
        final FavoriteItems.Entry.Params params = ((FavoriteItems.Entry) entry).params;
        // Without params the id stands in for the name; the second text is the product number,
        // which is null when the id has no usable dash.
        binding.setTexts(params != null ? params.name : entry.getId(), FavoriteItemHelper.retrieveProductNumberFromEntryId(entry));
        // A null path is passed when the entry has no params.
        ImageLoader.getInstance().load(params != null ? params.img_path : null, binding.itemImage);
    }
}
