package com.google.android.gms.maps.model;

import androidx.annotation.DrawableRes;

/**
 * Stand-in for the maps SDK's marker image (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in): the drawable it was made from ({@link BitmapDescriptorFactory}).
 */
public final class BitmapDescriptor {
    @DrawableRes
    public final int resourceId;

    BitmapDescriptor(@DrawableRes int resourceId) {
        this.resourceId = resourceId;
    }
}
