/*
 * Turns one search result (the API item, its favourite flag and its catalogue entry) into fixed
 * values for a result tile, all computed once in the constructor. Colour swatches are collected
 * per distinct colour code in SKU order and handed to ItemPicker, which gives the tile's swatch
 * array. The price and flag texts come from an ItemFlags that is filled first from the search item
 * and then from the list item.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import androidx.annotation.NonNull;
import androidx.databinding.BaseObservable;

import com.dorritor.ja.catalogue.components.common.ItemFlags;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;
import com.dorritor.shop.catalogue.components.search.items.ItemColor;
import com.dorritor.shop.catalogue.components.search.items.ItemPicker;

import java.util.LinkedHashMap;
import java.util.Map;

/** The presentation model of one item search result tile. */
public class ItemInfo extends BaseObservable {

    private final String onlineId;
    private final String name;
    private final boolean favorite;
    private final ItemColor[] colors;
    private final int colorCount;
    private final String priceText;
    private final CharSequence flagsText;

    public ItemInfo(@NonNull SearchItemList.ResultItem resultItem) {
        final SearchedItems.Item item = resultItem.item;
        onlineId = item.onlineID;
        name = item.name;
        favorite = resultItem.favorite;

        // A LinkedHashMap keeps the first SKU order and the first image per colour; for example,
        // SKUs with colours 09, 09 and 30 give two entries: 09 with the first SKU's image, then
        // 30.
        final Map<String, String> swatches = new LinkedHashMap<>();
        if (item.SKUs != null) {
            for (SearchedItems.Item.SKU sku : item.SKUs) {
                // SKUs without a colour code are neither shown nor counted, and a null SKU array
                // gives no colours at all.
                if (sku.colorCode != null && !swatches.containsKey(sku.colorCode)) {
                    swatches.put(sku.colorCode, sku.image_url);
                }
            }
        }
        // The count covers every distinct colour and is taken before ItemPicker runs, so it does
        // not depend on how many swatches the picker returns.
        colorCount = swatches.size();
        final ItemPicker picker = new ItemPicker();
        picker.setLabels(swatches);
        colors = picker.selectItems();

        final ItemFlags flags = new ItemFlags();
        flags.updateFromSearchItem(item);
        flags.updateFromListItem(resultItem.catalogItem);
        priceText = flags.getPriceText();
        flagsText = flags.buildDisplayText();
    }

    public String getOnlineId() {
        return onlineId;
    }

    public String getName() {
        return name;
    }

    /** Up to 8 colour swatches. */
    @NonNull
    public ItemColor[] getColors() {
        return colors;
    }

    /** The number of colours of the item. */
    public int getColorCount() {
        return colorCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @NonNull
    public String getPriceText() {
        return priceText;
    }

    @NonNull
    public CharSequence getFlagsText() {
        return flagsText;
    }
}
