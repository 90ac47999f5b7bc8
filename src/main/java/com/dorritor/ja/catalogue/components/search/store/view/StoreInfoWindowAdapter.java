/*
 * Supplies the Google Maps info window contents for store markers. The map calls getInfoWindow
 * first; because that returns null, the map keeps its default frame and calls getInfoContents.
 * getInfoContents builds a vertical layout with the store's name and, when present, its address.
 * The store comes from the tapped marker's tag, or from the constructor's marker when that tag is
 * null.
 */
package com.dorritor.ja.catalogue.components.search.store.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws the bubble over a store pin: the store's name and address, read from the marker's tag (the
 * StoreList store). A tap on the bubble is handled by the map fragment.
 */
public class StoreInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * The padding is given in dp and converted to pixels with the display density.
     */
    private static final int PADDING_DP = 8;

    private final Marker mMarker;
    private final LayoutInflater mInflater;

    public StoreInfoWindowAdapter(@NonNull Marker marker, @NonNull LayoutInflater inflater) {
        mMarker = marker;
        mInflater = inflater;
    }

    /** The default window frame is kept; only its contents are drawn. */
    @Nullable
    @Override
    public View getInfoWindow(@NonNull Marker marker) {
        return null;
    }

    @Nullable
    @Override
    public View getInfoContents(@NonNull Marker marker) {
        // The fallback lets a marker without a tag show the store of the marker given to the
        // constructor.
        final Object tag = marker.getTag() != null ? marker.getTag() : mMarker.getTag();
        // For a tag that is not a store, null makes the map fall back to its default contents.
        if (!(tag instanceof StoreList.Result.Store)) {
            return null;
        }
        final StoreList.Result.Store store = (StoreList.Result.Store) tag;
        final LinearLayout view = new LinearLayout(mInflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        // The cast truncates; for example, 8 dp at density 1.5 gives 12 px.
        final int padding = (int) (PADDING_DP * view.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        final TextView name = new TextView(view.getContext());
        name.setTextColor(Color.BLACK);
        name.setText(store.store_name);
        view.addView(name);
        // A store without an address shows only its name.
        if (store.address != null) {
            final TextView address = new TextView(view.getContext());
            address.setText(store.address);
            view.addView(address);
        }
        return view;
    }
}
