/*
 * Binds one tile of the item-search results from an ItemInfo. setItemInfo stores it and at once
 * writes its name, price text and flags text to the three text views. getItemInfo hands back the
 * same stored object.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.search.items.tiles.ItemInfo;

/** Binding of view_item_search_result_tile: one item of the item-search results. */
public class ViewItemSearchResultTileBinding extends SimpleBinding {
    @NonNull public final ImageView itemImage;
    @NonNull public final ImageView favoriteButton;
    @NonNull public final ViewGroup colorContainer;
    @NonNull public final TextView itemName;
    @NonNull public final TextView itemPrice;
    @NonNull public final TextView itemFlags;
    @Nullable private ItemInfo mItemInfo;

    public ViewItemSearchResultTileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        itemImage = root.findViewById(R.id.itemImage);
        favoriteButton = root.findViewById(R.id.favoriteButton);
        colorContainer = root.findViewById(R.id.colorContainer);
        itemName = root.findViewById(R.id.itemName);
        itemPrice = root.findViewById(R.id.itemPrice);
        itemFlags = root.findViewById(R.id.itemFlags);
    }

    public void setItemInfo(@Nullable ItemInfo itemInfo) {
        mItemInfo = itemInfo;
        executeBindings();
    }

    @Nullable
    public ItemInfo getItemInfo() {
        // The stored object itself, null before the first setItemInfo.
        return mItemInfo;
    }

    @Override
    protected void executeBindings() {
        // Read once into a local so all three texts come from the same object.
        ItemInfo info = mItemInfo;
        // With null info all three texts are cleared; itemImage, favoriteButton and colorContainer
        // are never touched here.
        text(itemName, info != null ? info.getName() : null);
        text(itemPrice, info != null ? info.getPriceText() : null);
        text(itemFlags, info != null ? info.getFlagsText() : null);
    }
}
