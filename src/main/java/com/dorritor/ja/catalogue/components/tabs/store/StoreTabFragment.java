/*
 * Builds the store tab's view in code: a divider-less ListView, a full-size child container
 * (R.id.tab_content3) over it for screens opened in this tab, and a check-in banner container at
 * the bottom. The list starts with the tile block row and the include area row. A news row for
 * each favourite store is appended as its request returns, and the same items list is handed to
 * the adapter again each time. After the activity is created, the container is registered with the
 * presenter, and on a fresh start check-in may be offered. The adapter observes only between
 * onResume and onPause and is released in onDestroy.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.check_in.CheckInBannerFragment;
import com.dorritor.ja.catalogue.components.check_in.CheckInManager;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.api.store.StoreSearchParams;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.Summary;
import com.dorritor.ja.catalogue.models.api.store_news.StoreNewsModel;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The store (brand) tab: a list of the server tile block, the include area of the store screen and
 * the news of the user's favourite stores. Its view is built in code.
 */
public class StoreTabFragment extends BaseTabFragment implements CheckInBannerFragment.HeightListener {

    private final LocationPermission locationPermission = new LocationPermission(this);
    private StoreLayoutAdapter adapter;
    private final List<StoreLayoutItem> items = new ArrayList<>();
    private ListView listView;

    @Override
    protected int getLayoutId() {
        // No layout id is given; the whole view comes from createContentView.
        return 0;
    }

    @Override
    protected String getTabTag() {
        return "store";
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/brand/";
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        listView = new ListView(inflater.getContext());
        listView.setDivider(null);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout tabContent = new FrameLayout(inflater.getContext());
        tabContent.setId(R.id.tab_content3);
        root.addView(tabContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout banner = new FrameLayout(inflater.getContext());
        banner.setId(R.id.frameLayoutCheckInBannerContainer);
        // The banner sits at the bottom at its own height; onHeightChanged pads the list by that
        // height.
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        adapter = new StoreLayoutAdapter(inflater.getContext(), getPresenter(), locationPermission);
        listView.setAdapter(adapter);
        // Clearing first makes a recreated view start from the two fixed rows instead of keeping
        // news rows from before.
        items.clear();
        items.add(new StoreLayoutItem(StoreLayoutItem.ItemKind.StoreLayout));
        items.add(new StoreLayoutItem(StoreLayoutItem.ItemKind.IncludeArea));
        adapter.setItems(items);
        // Both loads start only after the fixed rows are set, so news rows always follow them;
        // among themselves, news rows take the order in which responses arrive.
        adapter.loadData();
        loadFavoriteStoreNews();
        return root;
    }

    /** Adds a news card for each favourite store that has news. */
    private void loadFavoriteStoreNews() {
        CollectionModel.getInstance().readSummary(CollectionModel.SummaryType.STORE, new ApiCallback<Summary>() {
            @Override
            public void onSuccess(@NonNull Summary body) {
                // A summary without a store section adds no news rows.
                if (body.store == null) {
                    return;
                }
                for (Summary.Store store : body.store) {
                    final int storeId;
                    try {
                        // Ids arrive as strings; "123" gives 123, while a non-numeric or null id
                        // throws and that store is skipped.
                        storeId = Integer.parseInt(store.Id);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    StoreNewsModel.getInstance().readStoreNews(storeId, new ApiCallback<Chirashi>() {
                        @Override
                        public void onSuccess(@NonNull Chirashi news) {
                            // A news id of 0 adds no row; otherwise the row is appended to the
                            // shared list and passed to the adapter again.
                            if (news.id != 0 && adapter != null) {
                                items.add(new StoreLayoutItem(news));
                                adapter.setItems(items);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPresenter().registerTabFragmentManager(R.id.tab_content3, TransitionManager.storeTabId, getChildFragmentManager());
        // Check-in is offered only on a fresh creation, so a restored fragment does not offer it
        // again.
        if (savedInstanceState == null) {
            offerCheckIn();
        }
    }

    /**
     * With check-in on, not checked in, and a fresh fix allowed, offers check-in at the stores within
     * Start check_in_distance of the current location (CheckInBannerFragment).
     */
    private void offerCheckIn() {
        final Start start = MobileAppModel.getInstance().getCachedStart();
        // Every condition must hold: a cached Start, store_checkin_available equal to 1, no
        // current check-in, GPS enabled and location permission granted; otherwise no location is
        // requested.
        if (start == null || start.getInt("store_checkin_available") != 1 || CheckInManager.getInstance().isCheckedIn()
                || !GeolocationController.getInstance().isGpsEnabled() || !locationPermission.isGranted()) {
            return;
        }
        GeolocationController.getInstance().requestLocation(new GeolocationController.ResultCallback() {
            @Override
            public void onResult(double latitude, double longitude, @NonNull GeolocationController.LocationSource source) {
                final StoreSearchParams params = new StoreSearchParams();
                // The search radius is Start's check_in_distance value, passed as Start returns
                // it.
                params.distance = start.get("check_in_distance");
                StoreModel.getInstance().searchStores(1, params, latitude, longitude, new ApiCallback<StoreList>() {
                    @Override
                    public void onSuccess(@NonNull StoreList body) {
                        // isAdded guards against a response that arrives after the fragment has
                        // left; a missing or empty store array shows no banner.
                        if (isAdded() && body.result != null && body.result.stores != null && body.result.stores.length > 0) {
                            CheckInBannerFragment.show(getChildFragmentManager(), body.result.stores);
                        }
                    }
                });
            }
        }, GeolocationController.LocationMode.UPDATE_LOCATION);
    }

    /** Keeps the list's end clear of the check-in banner. */
    @Override
    public void onHeightChanged(int height) {
        if (listView != null) {
            // Turning off clipping lets rows scroll through the padded area, while the last row
            // can still scroll fully above the banner.
            listView.setClipToPadding(false);
            listView.setPadding(0, 0, 0, height);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterObserver in onPause, so the adapter observes only while the tab is
        // resumed.
        adapter.registerObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.unregisterObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the LocationPermission shared with the adapter receive the user's
        // answer.
        locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
