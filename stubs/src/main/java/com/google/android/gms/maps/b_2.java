package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in (see {@link SupportMapFragment}): makes camera moves ({@link a_2}). */
public final class b_2 {
    private b_2() {
    }

    /** Centre on a point at a zoom level. */
    @NonNull
    public static a_2 c(@NonNull LatLng target, float zoom) {
        return new a_2(target, zoom, null, 0);
    }

    /** Fit bounds into the map, keeping {@code padding} pixels free at each edge. */
    @NonNull
    public static a_2 b(@NonNull LatLngBounds bounds, int padding) {
        return new a_2(null, 0f, bounds, padding);
    }
}
