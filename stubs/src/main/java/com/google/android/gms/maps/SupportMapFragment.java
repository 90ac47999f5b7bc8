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
 * Stand-in for the maps SDK's map fragment. The app calls the maps SDK partly by the obfuscated
 * names of one build of it (h_2, c_2, ...) and by members the published classes lack, so the whole
 * maps API it uses is a stand-in and the real maps library stays off the class path. No map is
 * drawn (there is no renderer on the JVM): the fragment's view is a plain FrameLayout, and the
 * fragment hands the app a map object ({@link c_2}) that keeps what the app sets on it.
 */
public class SupportMapFragment extends Fragment {
    private final List<e_2> mPendingCallbacks = new ArrayList<>();
    private GoogleMapOptions mOptions;
    private c_2 mMap;

    @NonNull
    public static SupportMapFragment newInstance(@Nullable GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    /** Calls {@code callback.e(map)} on the main looper once the fragment's view (the map) exists. */
    public void getMapAsync(@NonNull e_2 callback) {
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
            mMap = new c_2(mOptions != null ? mOptions.getCamera() : null);
        }
        mMap.setView(view);
        for (e_2 callback : mPendingCallbacks) {
            post(callback);
        }
        mPendingCallbacks.clear();
        return view;
    }

    /** The map handed to the ready callbacks; null until the fragment's view is created. */
    @Nullable
    public c_2 getMap() {
        return mMap;
    }

    /** A map whose view is gone by then (the fragment was replaced) never becomes ready. */
    private void post(final e_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() != null) {
                callback.e(mMap);
            }
        });
    }
}
