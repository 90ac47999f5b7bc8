package com.google.android.gms.maps.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * Stand-in for the maps SDK's marker image factory (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in).
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** A marker image from a drawable resource. */
    @NonNull
    public static BitmapDescriptor fromResource(@DrawableRes int resourceId) {
        // This works before any map exists, whereas the SDK's factory throws until the maps
        // library has been initialised.
        return new BitmapDescriptor(resourceId);
    }
}
