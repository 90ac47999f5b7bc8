/*
 * Builds map URLs and hands them to the navigator to open: a geo URI that marks a place, and a
 * Google Maps directions web URL for a route.
 */
package com.dorritor.ja.catalogue.helper.map;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.google.android.gms.maps.model.LatLng;

/**
 * Opens a store's place or a route to it in an external map app.
 */
public final class MapLauncher {

    private MapLauncher() {
    }

    /** Shows destination, marked with label, in a map app. */
    public static void launchMap(@NonNull TransitionManager navigator, @NonNull LatLng destination, @Nullable String label) {
        String point = destination.latitude + "," + destination.longitude;
        // With a label the query reads lat,lng(label), e.g. 35.0,139.0(Store). The whole query,
        // brackets included, is percent-encoded, while the point before it is not.
        String query = label != null ? point + "(" + label + ")" : point;
        navigator.openViewUrl("geo:" + point + "?q=" + Uri.encode(query));
    }

    /** Shows the route from origin to destination in a map app. */
    public static void launchDirections(@NonNull TransitionManager navigator, @NonNull LatLng destination, @NonNull LatLng origin) {
        // The coordinates go in using the doubles' default string form, with the origin before the
        // destination.
        navigator.openViewUrl("https://www.google.com/maps/dir/?api=1&origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude);
    }
}
