package com.google.android.gms.maps;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in (see {@link SupportMapFragment}): the options a map fragment is created with. */
public final class GoogleMapOptions {
    private CameraPosition mCamera;

    /** The map's initial camera. */
    public GoogleMapOptions camera(@Nullable CameraPosition camera) {
        mCamera = camera;
        return this;
    }

    @Nullable
    public CameraPosition getCamera() {
        return mCamera;
    }
}
