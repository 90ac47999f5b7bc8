/*
 * Holds the store search's state outside the fragment's views: the loaded stores, the last
 * searched point and the map handles. initialize binds a new list view and createMapInterface
 * binds a new map, so the same state can be shown again after the fragment is re-created. Searches
 * go through StoreModel, and each success updates the shared stores list, then rebuilds the
 * adapter through showStores and redraws the pins through showMarkers. Both redraws return early
 * until their views are bound, so results that arrive early appear on the next initialize or
 * map-ready callback. Tapping any pin caches the stores for StoreSearchMapActivity before starting
 * it.
 */
package com.dorritor.catalogue.components.search.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.store.AreaList;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.api.store.StoreSearchParams;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The store locator's controller: runs the store searches, fills the list (with distances when
 * searching at a location) and drives the small map, whose marker tap opens the full-screen map.
 * Kept across re-creation of its fragment (not serializable).
 */
public class StoreSearchController {

    /**
     * Matches the whole string as one or two hour digits, a colon and exactly two minute digits.
     * So "9:30" and "10:00" pass, while "930" and "10:0" are rejected.
     */
    private static final Pattern TIME = Pattern.compile("\\d{1,2}:\\d{2}");

    /** A searched position. */
    public static class SearchLocation {
        public final double lat;
        public final double lng;

        /**
         * Package-private, so code outside this package sets a point only through
         * setLocationByLastSearch.
         */
        SearchLocation(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * fragment, transitionManager and storeList stay null until initialize runs; each method that
     * uses them checks for null and returns or skips that step.
     */
    private StoreSearchFragment fragment;
    private TransitionManager transitionManager;
    private RecyclerView storeList;
    private boolean inventoryMode;
    private LocationPermission locationPermission;
    /**
     * Null until a point is set. After that, searches send its coordinates and the adapter
     * measures from it instead of the default centre.
     */
    @Nullable
    private SearchLocation lastSearch;
    @NonNull
    private final List<StoreList.Result.Store> stores = new ArrayList<>();
    /**
     * Set by the map-ready callback and cleared by disposeMapController; showMarkers draws only
     * while both this and mapContainer are set.
     */
    @Nullable
    private GoogleMap map;
    @Nullable
    private ViewGroup mapContainer;
    private boolean optionFragmentOpen;
    /**
     * One-shot flag: the next successful search consumes it and scrolls the list back to the top.
     */
    private boolean optionFragmentSearchBtnClicked;

    public StoreSearchController() {
    }

    public void setLocationPermissionManager(LocationPermission locationPermission) {
        this.locationPermission = locationPermission;
    }

    /** Binds the controller to the fragment's current views; results already loaded are shown again. */
    public void initialize(StoreSearchFragment fragment, TransitionManager tm, RecyclerView storeList,
                           AppBarLayout appBar, boolean inventoryMode) {
        this.fragment = fragment;
        this.transitionManager = tm;
        this.storeList = storeList;
        this.inventoryMode = inventoryMode;
        // Keeps a layout manager the view already has, so initializing again on the same view does
        // not replace it.
        if (storeList.getLayoutManager() == null) {
            storeList.setLayoutManager(new LinearLayoutManager(storeList.getContext()));
        }
        // Shows stores loaded before this binding, for example those fetched before the fragment
        // was re-created.
        showStores();
    }

    /** Loads the area list that the option panel offers. */
    public void readAreaList() {
        StoreModel.getInstance().readAreaList(new ApiCallback<AreaList>() {
            @Override
            public void onSuccess(@NonNull AreaList body) {
            }
        });
    }

    /** Searches stores; page 1 replaces the list, later pages extend it. */
    public void searchStore(final int page, @NonNull StoreSearchParams params) {
        // The point is read when the request is made, so a location set while a request is in
        // flight applies only to the next search. With no point, both values are passed as null.
        final Double lat = lastSearch != null ? lastSearch.lat : null;
        final Double lng = lastSearch != null ? lastSearch.lng : null;
        StoreModel.getInstance().searchStores(page, params, lat, lng, new ApiCallback<StoreList>() {
            @Override
            public void onSuccess(@NonNull StoreList body) {
                // Page 0 or 1 starts over. For example, 20 stores on page 1 and then 20 on page 2
                // leave 40 in the list.
                if (page <= 1) {
                    stores.clear();
                }
                // A body with no result or no stores adds nothing, but the list and pins are still
                // redrawn. So an empty page 1 clears the list and hides the map.
                if (body.result != null && body.result.stores != null) {
                    stores.addAll(Arrays.asList(body.result.stores));
                }
                showStores();
                // The flag is reset before the scroll, so only the search started from the option
                // panel jumps back to the top.
                if (optionFragmentSearchBtnClicked) {
                    optionFragmentSearchBtnClicked = false;
                    if (storeList != null) {
                        storeList.scrollToPosition(0);
                    }
                }
                showMarkers();
            }
        });
    }

    private void showStores() {
        if (storeList == null || transitionManager == null) {
            return;
        }
        // With no searched point, the adapter gets the configured default centre. The boolean
        // argument is true only when a point was searched.
        final LatLng point = lastSearch != null ? new LatLng(lastSearch.lat, lastSearch.lng) : getDefaultPosition();
        // A new adapter is built on every call, over the same stores list.
        storeList.setAdapter(new StoreAdapter(LayoutInflater.from(storeList.getContext()), stores,
                lastSearch != null, transitionManager, point, inventoryMode));
    }

    /** The parameters of the search made when the screen opens: no filters. */
    public StoreSearchParams createParametersForInitialSearch() {
        return new StoreSearchParams();
    }

    @Nullable
    public SearchLocation getLocationByLastSearch() {
        return lastSearch;
    }

    public void setLocationByLastSearch(double lat, double lng) {
        lastSearch = new SearchLocation(lat, lng);
    }

    /** The map-ready callback of the small map shown in mapContainer. */
    public OnMapReadyCallback createMapInterface(final ViewGroup mapContainer) {
        // The container is kept at once, but pins are drawn only after onMapReady has also set
        // map.
        this.mapContainer = mapContainer;
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Returning true consumes the tap, so the map's own marker handling (info window,
                // camera move) is skipped and every pin opens the full-screen map.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        openFullScreenMap();
                        return true;
                    }
                });
                // Draws stores that were loaded before the map became ready.
                showMarkers();
            }
        };
    }

    private void showMarkers() {
        if (map == null || mapContainer == null) {
            return;
        }
        // The pins of an earlier search or ready callback are replaced.
        map.clear();
        // The camera goes to the first store that has a position; stores with a null position get
        // no pin.
        LatLng first = null;
        for (StoreList.Result.Store store : stores) {
            final LatLng pos = new StoreSearchResults.StoreSearchItem(store).getLatLng();
            if (pos == null) {
                continue;
            }
            if (first == null) {
                first = pos;
            }
            // The store object is attached to its marker as the tag.
            map.addMarker(new MarkerOptions().position(pos).title(store.store_name)).setTag(store);
        }
        final Start start = MobileAppModel.getInstance().getCachedStart();
        // With no cached start, the zoom passed to the camera is 0.
        final float scale = start != null ? start.getFloat("map_initial_scale") : 0f;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(first != null ? first : getDefaultPosition(), scale));
        // INVISIBLE keeps the container's layout space. If stores exist but none has a position,
        // the map stays visible, centred on the default position.
        mapContainer.setVisibility(stores.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private void openFullScreenMap() {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        // The results travel through a static cache rather than the intent, so they must be set
        // before the activity starts. The array is a new copy, so stores added later do not reach
        // the map screen.
        StoreSearchMapActivity.SearchResultsCache.setCachedResults(
                new StoreSearchResults(stores.toArray(new StoreList.Result.Store[0])));
        // The map screen hands its extras (the search's link arguments) on to its fragments.
        final Bundle extras = new Bundle();
        // A fragment without arguments starts the map with an empty extras bundle.
        if (fragment.getArguments() != null) {
            extras.putAll(fragment.getArguments());
        }
        fragment.startActivity(new Intent(fragment.getActivity(), StoreSearchMapActivity.class).putExtras(extras));
    }

    /** Drops the small map with the fragment's view. */
    public void disposeMapController() {
        // Until createMapInterface and its ready callback run again, showMarkers does nothing.
        map = null;
        mapContainer = null;
    }

    public void setOptionFragmentIsOpen(boolean open) {
        optionFragmentOpen = open;
    }

    public void setOptionFragmentSearchBtnClicked(boolean clicked) {
        optionFragmentSearchBtnClicked = clicked;
    }

    /** The configured default map centre. */
    public static LatLng getDefaultPosition() {
        final Start start = MobileAppModel.getInstance().getCachedStart();
        // If no start data is cached yet, the centre is (0, 0).
        if (start == null) {
            return new LatLng(0, 0);
        }
        return new LatLng(start.getDouble("location_default_latitude"), start.getDouble("location_default_longitude"));
    }

    /** "10:00 - 21:00", or null when a time is missing or not of the form H:mm. */
    @Nullable
    public static String openTimeFormatter(String openAt, String closeAt) {
        // TextUtils.isEmpty treats null and empty alike. For example, ("10:00", "21:00") gives
        // "10:00 - 21:00", while ("10:00", null) or ("10am", "9pm") give null.
        if (TextUtils.isEmpty(openAt) || TextUtils.isEmpty(closeAt)
                || !TIME.matcher(openAt).matches() || !TIME.matcher(closeAt).matches()) {
            return null;
        }
        return openAt + " - " + closeAt;
    }

    /** The holiday hours, in the same form as {@link #openTimeFormatter}. */
    @Nullable
    public static String openTimeFormatterForHolidays(String openAt, String closeAt) {
        // Applies exactly the weekday rules, so "9:00" passes and "closed" gives null.
        return openTimeFormatter(openAt, closeAt);
    }
}
