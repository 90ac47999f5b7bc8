/*
 * Shows store search results on a map fragment. onCreate requests the map, and onMapReady stores
 * it, then frames the camera, turns on the controls and location layer and adds the pins. The
 * results are read from the host StoreSearchMapActivity. The cached start data supplies the
 * default centre, the zoom and the check-in flag. A tap on an info window builds a storeapp link
 * for check-in or store detail and hands it to the host's navigator.
 */
package com.dorritor.catalogue.components.search.store;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.components.search.store.view.StoreInfoWindowAdapter;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;
import com.dorritor.ja.catalogue.components.check_in.CheckInStore;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.permission.LocationPermission;

import java.util.ArrayList;
import java.util.List;

public class StoreMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Null until onMapReady; fitCameraToStores, addStoreMarkers and the click handlers assume it
     * is set.
     */
    private GoogleMap map;

    /**
     * Only the first three stores with parseable coordinates are framed, and stores without them
     * are skipped. The host activity must be a StoreSearchMapActivity.
     */
    private void fitCameraToStores() {
        final StoreSearchResults searchResults = ((StoreSearchMapActivity) getActivity()).getSearchResults();
        List<LatLng> latLngs = new ArrayList<>();
        // For example, with five results where the second has no coordinates, the first, third and
        // fourth are framed.
        int max = 3;
        for (int i = 0; i < searchResults.getCount(); i++) {
            StoreSearchResults.StoreSearchItem item = searchResults.getItem(i);
            LatLng pos = item.getLatLng();
            if (pos != null) {
                latLngs.add(pos);
                if (latLngs.size() >= max) {
                    break;
                }
            }
        }
        // Without the cached start data the camera is left where it is, because both the default
        // location and the zoom scale come from it.
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) return;
        // This zoom level serves both the default view and the single-store view.
        float mapInitialScale = start.getFloat("map_initial_scale");
        CameraUpdate cu;
        // With no positioned stores, the map centres on the configured default location at the
        // initial scale.
        if (latLngs.isEmpty()) {
            // Default view: use the default location.
            LatLng center = new LatLng(
                    start.getDouble("location_default_latitude"),
                    start.getDouble("location_default_longitude")
            );
            cu = CameraUpdateFactory.newLatLngZoom(center, mapInitialScale);
        } else if (latLngs.size() == 1) {
            // Single point: center view to that point.
            LatLng center = latLngs.get(0);
            // A bounds around one point would have no extent, so a single store is centred at the
            // initial scale instead.
            cu = CameraUpdateFactory.newLatLngZoom(center, mapInitialScale);
        } else {
            // Multi point: create a bounds that has up to 3 points.
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (LatLng point : latLngs) {
                boundsBuilder.include(point);
                if (--max <= 0) break;
            }
            LatLngBounds bounds = boundsBuilder.build();
            // The dimension is truncated to whole pixels, for example 24.75 becomes 24.
            int padding = (int) getResources().getDimension(R.dimen.store_search_large_map_padding);
            // The padding is left, in pixels, between the framed stores and each edge of the map.
            cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        }
        /**
         * If the map has not been fully initialized yet,
         * then the camera move call will throw an IllegalStateException.
         * In that case, postpone the map moving to camera until the map is ready.*/
        try {
            map.moveCamera(cu);
        } catch (IllegalStateException ignored) {
            // The update in cu is kept and retried once, so a call made before the map is ready is
            // not lost.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.moveCamera(cu);
                }
            });
        }
    }

    /**
     * Adds one pin per store with parseable coordinates, all sharing one bitmap. Stores with
     * unparseable coordinates get no pin, and an empty result adds nothing.
     */
    private void addStoreMarkers() {
        StoreSearchResults searchResults = ((StoreSearchMapActivity) getActivity()).getSearchResults();
        // The host must already hold its results, since they are read straight from the activity.
        if (searchResults.getCount() < 1) {
            return;
        }
        // The icon is loaded once and shared by every marker.
        BitmapDescriptor pinBitmap = BitmapDescriptorFactory.fromResource(R.drawable.uniqlo_logo_pin);
        StoreSearchResults.StoreSearchItem item;
        for (int i = 0; i < searchResults.getCount(); i++) {
            item = searchResults.getItem(i);
            LatLng pos = item.getLatLng();
            if (pos != null) {
                MarkerOptions options = new MarkerOptions();
                options.position(pos);
                options.icon(pinBitmap);
                options.title(item.getStore().store_name.toString());
                Marker marker;
                marker = map.addMarker(options);
                // The anchor is given as fractions of the icon's size; a vertical value above 1
                // places the icon above the store's position.
                marker.setAnchor(0.52f, 2.05f);
                // The store object is kept on the marker so onInfoWindowClick can recover it.
                marker.setTag(item.getStore());
                map.setInfoWindowAdapter(new StoreInfoWindowAdapter(marker, getActivity().getLayoutInflater()));
            }
        }
    }

    // Marker click: returning false keeps the default behaviour.
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    // Info window click: open the store's check-in or detail screen.
    @Override
    public void onInfoWindowClick(Marker marker) {
        Object o = marker.getTag();
        // Anything other than a Store, including null, is ignored.
        if (o != null && o instanceof StoreList.Result.Store) {
            StoreList.Result.Store store = (StoreList.Result.Store) o;
            Logger.logInfo(getClass().toString(), "Going to go to check-in screen of the store:" + store.store_name.toString());
            Start start = MobileAppModel.getInstance().getCachedStart();
            // Without the cached start data the check-in flag cannot be read, so nothing opens.
            if (start == null) return;
            // Check-in is used only when the value is exactly 1. Any other value, including 0,
            // opens the store detail.
            boolean isCheckinOn = start.getInt("store_checkin_available") == 1;
            WebSchemeHandler.UrlBuilder url;
            if (isCheckinOn) {
                url = new WebSchemeHandler.UrlBuilder("storeapp://checkin");
                // The check-in link carries the store's details as query parameters added by
                // CheckInStore.
                CheckInStore.createFrom(store).addQueryTo(url);
            } else {
                // If the check in function is turned off, go to store detail
                url = new WebSchemeHandler.UrlBuilder("storeapp://store_detail");
                // The detail link names the store only by its id.
                url.appendIntParam("store_no", store.store_id);
            }
            // Both branches share this transition parameter.
            url.appendParam("transition", "push");
            final Uri uri = url.build();
            ((StoreSearchMapActivity) getActivity()).getNavigator().handleUri(uri);
        }
    }

    // Map ready.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map must be assigned first, because fitCameraToStores and addStoreMarkers both use it.
        map = googleMap;
        // Center map to the search results.
        fitCameraToStores();
        // Enable the map's UI controls.
        UiSettings settings = map.getUiSettings();
        settings.c(true);
        settings.d(true);
        // Enable current location only when the permission is granted.
        if (locationHelper.isGranted()) {
            // With permission granted, the current-location layer follows whether GPS is enabled.
            boolean gpsEnabled = GeolocationController.getInstance().isGpsEnabled();
            // The layer follows the GPS setting only when permission is granted; without
            // permission the layer is left unchanged.
            map.setMyLocationEnabled(gpsEnabled);
        }
        // Listen to marker and info window clicks.
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // Add markers for all store results.
        addStoreMarkers();
    }

    /**
     * Created with this fragment at construction so that permission results can be forwarded to
     * it.
     */
    private LocationPermission locationHelper = new LocationPermission(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onMapReady runs once the map is ready, and all map setup waits for it.
        getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper needs the result so isGranted reflects the user's answer.
        locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
