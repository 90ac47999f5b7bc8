/*
 * Shows one search result through a data binding. setItemInfo stores the ItemInfo and then
 * rebuilds the colour swatches and heart icon from it, so both always match the bound item.
 * getItemInfo hands the same object back, which the list's click handler uses to build its link.
 * The item image and the favourite button's listener are set separately by callers.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.shop.catalogue.components.search.items.ItemColor;
import com.dorritor.ja.catalogue.databinding.ViewItemSearchResultTileBinding;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/**
 * 検索結果アイテム.
 */
public class SearchResultTile extends FrameLayout {

    private ViewItemSearchResultTileBinding binding;

    public SearchResultTile(Context context) {
        this(context, null);
    }

    public SearchResultTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout attached to this frame, so the tile itself holds the bound views.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.view_item_search_result_tile, this, true);
    }

    /**
     * Needs item info already bound. It removes old swatches first so a reused tile shows no stale
     * colours, and colours with an empty imageUrl get no swatch.
     */
    private void bindColorSwatches() {

        ItemInfo itemInfo = binding.getItemInfo();

        binding.colorContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ItemColor[] colors = itemInfo.getColors();
        for (int i = 0; i < colors.length; i++) {
            ItemColor color = colors[i];
            if (!TextUtils.isEmpty(color.imageUrl)) {
                final ImageView colorSwatch = (ImageView) inflater.inflate(R.layout.view_item_color, binding.colorContainer, false);
                ImageLoader.getInstance().load(color.imageUrl, colorSwatch);
                binding.colorContainer.addView(colorSwatch);
            }
        }

        // more color
        if (itemInfo.getColorCount() > 8) {
            View view = inflater.inflate(R.layout.view_item_color_more, binding.colorContainer, false);
            binding.colorContainer.addView(view);
        }
    }

    /**
     * Reads the bound item, so it works only after setItemInfo; call it again after changing the
     * favourite flag to refresh the heart.
     */
    public void updateFavoriteIcon() {
        if (binding.getItemInfo().isFavorite()) {
            binding.favoriteButton.setImageResource(R.drawable.heart_on);
        } else {
            binding.favoriteButton.setImageResource(R.drawable.store_details_heart_inactive);
        }
    }

    public ItemInfo getItemInfo() {
        return binding.getItemInfo();
    }

    public void setImageURI(@NonNull String imageURI) {
        // An empty URI leaves whatever image the view already shows.
        if (!TextUtils.isEmpty(imageURI)) {
            ImageLoader.getInstance().load(imageURI, binding.itemImage);
        }
    }

    public void setItemInfo(@NonNull ItemInfo itemInfo) {
        binding.setItemInfo(itemInfo);

        bindColorSwatches();
        updateFavoriteIcon();
    }

    public void setOnFavoriteButtonClickListener(OnClickListener listener) {
        binding.favoriteButton.setOnClickListener(listener);
    }
}
