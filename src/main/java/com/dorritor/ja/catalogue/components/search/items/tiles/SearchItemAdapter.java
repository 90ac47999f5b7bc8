/*
 * Adapts SearchItemList's mItems for a list view, reading the list's field directly so every call
 * sees the list's current contents. Each row reuses a SearchResultTile when one is given, builds a
 * fresh ItemInfo for it and picks an image. It then sets a favourite listener that calls back into
 * the list with an id of the form onlineID-colorCode.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;

/**
 * The rows of the item search results: one SearchResultTile per result of the SearchItemList. The
 * favourite button adds or removes the item's default colour ("onlineID-colorCode").
 */
public class SearchItemAdapter extends BaseAdapter {

    private final Context context;
    private final SearchItemList list;

    public SearchItemAdapter(@NonNull Context context, @NonNull SearchItemList list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return list.mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay attached to an item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is a SearchResultTile; any other view is replaced by
        // a new tile.
        final SearchResultTile tile = convertView instanceof SearchResultTile
                ? (SearchResultTile) convertView : new SearchResultTile(context);
        final SearchItemList.ResultItem resultItem = list.mItems.get(position);
        tile.setItemInfo(new ItemInfo(resultItem));
        final SearchedItems.Item.SKU sku = resultItem.item.getDefaultSKUObject();
        // The default SKU's image comes first and the item's own image is the fallback; with
        // neither, setImageURI is not called and the tile's image is left unchanged.
        final String image = sku != null && sku.image_url != null ? sku.image_url : resultItem.item.image_url;
        if (image != null) {
            tile.setImageURI(image);
        }
        tile.setOnFavoriteButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a default SKU or an online id no favourite id can be built, so the tap
                // does nothing.
                if (sku == null || resultItem.item.onlineID == null) {
                    return;
                }
                // For example, onlineID 123456 and colour 09 give "123456-09".
                final String id = resultItem.item.onlineID + "-" + sku.colorCode;
                // favorite is read when the tap happens, and it decides whether the id is deleted
                // or posted.
                if (resultItem.favorite) {
                    list.deleteFavoriteItem(id);
                } else {
                    list.postFavoriteItem(id);
                }
            }
        });
        return tile;
    }
}
