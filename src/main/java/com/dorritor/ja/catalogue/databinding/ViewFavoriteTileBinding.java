/*
 * Fills one favourite tile: setTexts and setFavorite store their values and re-apply the whole
 * tile at once. Name and subtext are written as given, the subtext row disappears when it has no
 * value, and the heart image follows the favourite flag.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_favorite_tile: one favourite item, style or store with its heart. */
public class ViewFavoriteTileBinding extends SimpleBinding {
    @NonNull public final ImageView itemImage;
    @NonNull public final TextView itemName;
    @NonNull public final TextView subText;
    @NonNull public final ImageView favoriteButton;
    @Nullable private String mName;
    @Nullable private String mSubText;
    /**
     * False until set, so a new tile shows the inactive heart.
     */
    private boolean mFavorite;

    public ViewFavoriteTileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        itemImage = root.findViewById(R.id.itemImage);
        itemName = root.findViewById(R.id.itemName);
        subText = root.findViewById(R.id.subText);
        favoriteButton = root.findViewById(R.id.favoriteButton);
    }

    public void setTexts(@Nullable String name, @Nullable String subText) {
        mName = name;
        mSubText = subText;
        executeBindings();
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        text(itemName, mName);
        text(subText, mSubText);
        // Null hides the row, while an empty string still shows it as an empty row.
        visible(subText, mSubText != null);
        // true selects heart_on, false the inactive store-details heart.
        favoriteButton.setImageResource(mFavorite ? R.drawable.heart_on : R.drawable.store_details_heart_inactive);
    }
}
