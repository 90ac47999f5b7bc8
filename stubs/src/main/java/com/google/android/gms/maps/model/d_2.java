package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the maps SDK's marker options (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in): {@code D} position, {@code z} image, {@code E} title.
 */
public final class d_2 {
    LatLng position;
    a_2 icon;
    String title;

    @NonNull
    public d_2 D(@NonNull LatLng position) {
        this.position = position;
        return this;
    }

    @NonNull
    public d_2 z(@Nullable a_2 icon) {
        this.icon = icon;
        return this;
    }

    @NonNull
    public d_2 E(@Nullable String title) {
        this.title = title;
        return this;
    }
}
