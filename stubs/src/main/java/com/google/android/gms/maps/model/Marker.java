package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the maps SDK's marker (see com.google.android.gms.maps.SupportMapFragment for why
 * the maps API is a stand-in), made by the map from {@link MarkerOptions}; the anchor is a fraction
 * of the image.
 */
public class Marker {
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final String mTitle;
    /**
     * The anchor starts at (0, 0) here, whereas an SDK marker defaults to (0.5, 1), the bottom
     * centre of its image.
     */
    private float mAnchorU;
    private float mAnchorV;
    private Object mTag;

    public Marker(@NonNull MarkerOptions options) {
        mPosition = options.position;
        mIcon = options.icon;
        mTitle = options.title;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setTag(@Nullable Object tag) {
        mTag = tag;
    }

    @Nullable
    public Object getTag() {
        return mTag;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    @Nullable
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }
}
