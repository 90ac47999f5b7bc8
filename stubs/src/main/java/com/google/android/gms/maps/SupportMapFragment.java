package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps SDK's map fragment. The real maps library needs the Google Play services
 * app to create and draw a map, which Robolectric lacks, so the maps API the app uses is a stand-in
 * and the real library stays off the class path. The fragment's view is a plain FrameLayout, and
 * the fragment hands the app a map object ({@link GoogleMap}) that keeps what the app sets on it.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMapOptions mOptions;
    private GoogleMap mMap;

    @NonNull
    public static SupportMapFragment newInstance(@Nullable GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    /** Calls {@code callback.onMapReady(map)} on the main looper once the fragment's view (the map) exists. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (mMap == null) {
            mPendingCallbacks.add(callback);
        } else {
            post(callback);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(mOptions != null ? mOptions.getCamera() : null);
        }
        mMap.setView(view);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            post(callback);
        }
        mPendingCallbacks.clear();
        return view;
    }

    /** The map handed to the ready callbacks; null until the fragment's view is created. */
    @Nullable
    public GoogleMap getMap() {
        return mMap;
    }

    /** A map whose view is gone by then (the fragment was replaced) never becomes ready. */
    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() != null) {
                callback.onMapReady(mMap);
            }
        });
    }
}
