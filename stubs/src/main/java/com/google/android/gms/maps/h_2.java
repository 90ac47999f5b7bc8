package com.google.android.gms.maps;

import androidx.annotation.NonNull;

/**
 * Stand-in (see {@link SupportMapFragment}): the map fragment under the obfuscated name the app
 * extends. {@code k} is getMapAsync.
 */
public class h_2 extends SupportMapFragment {
    public void k(@NonNull e_2 callback) {
        getMapAsync(callback);
    }
}
