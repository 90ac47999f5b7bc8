package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the maps SDK's marker options (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in): position, image and title.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;

    @NonNull
    public MarkerOptions position(@NonNull LatLng position) {
        this.position = position;
        return this;
    }

    @NonNull
    public MarkerOptions icon(@Nullable BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    @NonNull
    public MarkerOptions title(@Nullable String title) {
        this.title = title;
        return this;
    }
}
