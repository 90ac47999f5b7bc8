/*
 * Favourite styles page: reads through readFavoriteStyles and deletes through the model's variant
 * without an error dialog. A style opens through the link its own entry carries, with one extra
 * parameter added. Rows show the entry id and the style image.
 */
package com.dorritor.ja.catalogue.components.collection.favorite_style;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.collection.FavoritesPageFragment;
import com.dorritor.ja.catalogue.databinding.ViewFavoriteTileBinding;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteStyles;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/** The favourite styles page: a tap opens the style's page. */
public class FavoriteStyleFragment extends FavoritesPageFragment {

    @NonNull
    @Override
    public String getScreenName() {
        return "/wishlist/styles/";
    }

    @NonNull
    @Override
    protected CollectionModel.SummaryType getSummaryType() {
        return CollectionModel.SummaryType.STYLE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void readFavorites(int limit, long sinceTimestamp, @NonNull ApiCallback<Favorites> callback) {
        CollectionModel.getInstance().readFavoriteStyles(limit, sinceTimestamp, (ApiCallback) callback);
    }

    @Override
    protected void deleteFavorite(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback) {
        // The page ignores a failed delete too, because only onSuccess is handled in bindRow.
        CollectionModel.getInstance().deleteFavoriteStyleWithoutErrorDialog(id, callback);
    }

    @Nullable
    @Override
    protected Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry) {
        final FavoriteStyles.Entry.Params params = ((FavoriteStyles.Entry) entry).params;
        // A style without params or without a link has no page to open.
        if (params == null || TextUtils.isEmpty(params.link)) {
            return null;
        }
        final WebSchemeHandler.UrlBuilder builder = new WebSchemeHandler.UrlBuilder(params.link);
        // on_destroy=update_collection_style is added to the style's own link, whatever that link
        // already carries.
        builder.appendParam("on_destroy", "update_collection_style");
        return builder.build();
    }

    @Override
    protected void bindEntry(@NonNull ViewFavoriteTileBinding binding, @NonNull Favorites.FavoritesEntry entry) {
        final FavoriteStyles.Entry.Params params = ((FavoriteStyles.Entry) entry).params;
        // The id is the row title and there is no second line; params are read only for the image.
        binding.setTexts(entry.getId(), null);
        ImageLoader.getInstance().load(params != null ? params.img_path : null, binding.itemImage);
    }
}
