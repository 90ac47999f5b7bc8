package com.google.android.gms.maps;

/** Stand-in (see {@link SupportMapFragment}): the map-ready callback; {@code e} receives the map. */
public interface e_2 {
    void e(c_2 map);
}
