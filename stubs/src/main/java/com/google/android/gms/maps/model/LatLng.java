package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps SDK's point in degrees (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Both values are kept as given, whereas the SDK clamps latitude to ±90 and wraps
        // longitude into [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
