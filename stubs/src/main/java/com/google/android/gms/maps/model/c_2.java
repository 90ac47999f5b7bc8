package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the maps SDK's marker (see com.google.android.gms.maps.SupportMapFragment for why
 * the maps API is a stand-in), made by the map from {@link d_2}: {@code e} sets an anchor (as a
 * fraction of the image), {@code f} sets the tag, {@code b} reads it.
 */
public class c_2 {
    private final LatLng mPosition;
    private final a_2 mIcon;
    private final String mTitle;
    private float mAnchorU;
    private float mAnchorV;
    private Object mTag;

    public c_2(@NonNull d_2 options) {
        mPosition = options.position;
        mIcon = options.icon;
        mTitle = options.title;
    }

    public void e(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void f(@Nullable Object tag) {
        mTag = tag;
    }

    @Nullable
    public Object b() {
        return mTag;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    @Nullable
    public a_2 getIcon() {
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
