package com.google.android.gms.maps.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * Stand-in for the maps SDK's marker image factory (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in).
 */
public final class b_2 {
    private b_2() {
    }

    /** A marker image from a drawable resource. */
    @NonNull
    public static a_2 b(@DrawableRes int resourceId) {
        return new a_2(resourceId);
    }
}
