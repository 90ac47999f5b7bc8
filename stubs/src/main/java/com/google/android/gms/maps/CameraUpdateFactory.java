package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in (see {@link SupportMapFragment}): makes camera moves ({@link CameraUpdate}). */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centre on a point at a zoom level. */
    @NonNull
    public static CameraUpdate newLatLngZoom(@NonNull LatLng target, float zoom) {
        // Works with no maps setup in this stub, unlike the Maps SDK, whose factory throws until
        // the maps service is initialized.
        return new CameraUpdate(target, zoom, null, 0);
    }

    /** Fit bounds into the map, keeping {@code padding} pixels free at each edge. */
    @NonNull
    public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0f, bounds, padding);
    }
}
