package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Stand-in for the maps SDK's bounds (see com.google.android.gms.maps.SupportMapFragment for why
 * the maps API is a stand-in): the smallest box around the points given to its builder.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** A new builder. */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY;
        private double mEast = Double.NEGATIVE_INFINITY;

        @NonNull
        public Builder include(@NonNull LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            // Longitude widens by plain min and max, so a box never crosses the antimeridian,
            // unlike the SDK, which extends whichever side is nearer.
            mWest = Math.min(mWest, point.longitude);
            mEast = Math.max(mEast, point.longitude);
            return this;
        }

        @NonNull
        public LatLngBounds build() {
            // With no points included, this builds a box of infinities, whereas the SDK throws
            // IllegalStateException.
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
