package com.google.android.gms.maps;

/** Stand-in (see {@link SupportMapFragment}): the map-ready callback, which receives the map. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
