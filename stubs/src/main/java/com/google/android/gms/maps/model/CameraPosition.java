package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Stand-in for the maps SDK's camera position (see com.google.android.gms.maps.SupportMapFragment
 * for why the maps API is a stand-in): a target and a zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(@NonNull LatLng target, float zoom) {
        // A null target is kept here, whereas the SDK's constructor rejects a null target.
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        @NonNull
        public Builder target(@NonNull LatLng target) {
            mTarget = target;
            return this;
        }

        @NonNull
        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        @NonNull
        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
