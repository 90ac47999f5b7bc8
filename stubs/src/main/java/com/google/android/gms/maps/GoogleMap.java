package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (see {@link SupportMapFragment}): the map object. Nothing is drawn; it keeps the
 * camera, markers, settings and listeners the app sets so that tests can read them, and
 * {@link #clickMarker} / {@link #clickInfoWindow} deliver clicks through the kept listeners.
 * The map counts as loaded once its view has been laid out with a size.
 */
public class GoogleMap {
    /** Draws the bubble shown over a marker: a null window falls back to the contents. */
    public interface InfoWindowAdapter {
        @Nullable
        View getInfoWindow(@NonNull Marker marker);

        @Nullable
        View getInfoContents(@NonNull Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(@NonNull Marker marker);
    }

    /** Called once the map has loaded. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** True consumes the click, false lets the map centre on the marker and show its info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    /** Largest zoom level; bounds with no extent are shown at it. */
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera;
    private View mView;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapLoadedCallback mLoadedCallback;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    GoogleMap(@Nullable CameraPosition camera) {
        mCamera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 0f);
    }

    void setView(@NonNull View view) {
        mView = view;
        if (mLoadedCallback != null) {
            notifyLoadedWhenLaidOut();
        }
    }

    @NonNull
    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** Removes every marker and the info window shown. */
    public void clear() {
        mMarkers.clear();
        mInfoWindowMarker = null;
        mInfoWindowView = null;
    }

    @NonNull
    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Moves the camera. Fitting bounds needs the map's size, so before the map's view
     * is laid out it throws IllegalStateException.
     */
    public void moveCamera(@NonNull CameraUpdate update) {
        if (update.bounds == null) {
            mCamera = new CameraPosition(update.target, update.zoom);
            return;
        }
        if (mView == null || mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. The map's view has not been laid out yet.");
        }
        LatLngBounds b = update.bounds;
        float density = mView.getResources().getDisplayMetrics().density;
        // Web Mercator: the whole world is 256 dp wide at zoom 0 and doubles with each level.
        double width = (mView.getWidth() - 2 * update.padding) / density;
        double height = (mView.getHeight() - 2 * update.padding) / density;
        double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(zoomToFit(width, lngFraction), zoomToFit(height, latFraction));
        LatLng center = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                (b.southwest.longitude + b.northeast.longitude) / 2);
        mCamera = new CameraPosition(center, (float) Math.max(0, zoom));
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double zoomToFit(double sizeDp, double worldFraction) {
        if (worldFraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.min(MAX_ZOOM, Math.log(sizeDp / 256 / worldFraction) / Math.log(2));
    }

    /** Sets the adapter that draws info windows. */
    public void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Turns the current-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        // Any caller may switch the layer on here, whereas the maps SDK throws SecurityException
        // unless a location permission has been granted.
        mMyLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** Sets the callback called, on the main looper, once the map has loaded (its view laid out with a size). */
    public void setOnMapLoadedCallback(@Nullable OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        if (callback != null && mView != null) {
            notifyLoadedWhenLaidOut();
        }
    }

    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    private void notifyLoadedWhenLaidOut() {
        final View view = mView;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            postLoaded();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && b - t > 0) {
                    v.removeOnLayoutChangeListener(this);
                    postLoaded();
                }
            }
        });
    }

    private void postLoaded() {
        new Handler(Looper.getMainLooper()).post(() -> {
            OnMapLoadedCallback callback = mLoadedCallback;
            mLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        });
    }

    /**
     * A tap on a marker: the marker click listener gets it first; unless it consumes the click, the
     * camera centres on the marker and its info window is shown (drawn by the adapter, if any).
     * Returns whether the listener consumed the click.
     */
    public boolean clickMarker(@NonNull Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        mCamera = new CameraPosition(marker.getPosition(), mCamera.zoom);
        mInfoWindowMarker = marker;
        mInfoWindowView = null;
        if (mInfoWindowAdapter != null) {
            mInfoWindowView = mInfoWindowAdapter.getInfoWindow(marker);
            if (mInfoWindowView == null) {
                mInfoWindowView = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        return false;
    }

    /** A tap on a marker's info window, delivered to the info window click listener. */
    public void clickInfoWindow(@NonNull Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    @NonNull
    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    @NonNull
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    @Nullable
    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    @Nullable
    public OnInfoWindowClickListener getInfoWindowClickListener() {
        return mInfoWindowClickListener;
    }

    @Nullable
    public OnMarkerClickListener getMarkerClickListener() {
        return mMarkerClickListener;
    }

    /** The marker whose info window is shown, and the view drawn for it (null without an adapter). */
    @Nullable
    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    @Nullable
    public View getInfoWindowView() {
        return mInfoWindowView;
    }
}
