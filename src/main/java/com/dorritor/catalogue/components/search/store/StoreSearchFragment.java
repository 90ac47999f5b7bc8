/*
 * Lets the user search for stores near the device, with a result list, a Google map and an option
 * panel. onActivityCreated creates or reuses a StoreSearchController, connects it to the list and
 * app bar, and adds a map fragment that starts hidden. It also makes the option tile open a
 * StoreSearchOptionFragment on the child back stack. onResume gets a location, either a fresh GPS
 * fix when GPS is on and permission is granted or the last known position, and runs a page-1
 * search for it unless the coordinates match the previous search. The public panel methods keep
 * the controller's panel-open flag, the tile arrow and the hint overlay in step with each other.
 */
package com.dorritor.catalogue.components.search.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.LoggingFragment;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.search.store.view.StoreSearchOptionTileView;
import com.dorritor.ja.catalogue.databinding.FragmentStoreSearchBinding;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.store.StoreSearchParams;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;

public class StoreSearchFragment extends LoggingFragment {

    private FragmentStoreSearchBinding binding;
    private ViewGroup mapContainer;
    private SupportMapFragment googleMapFragment;
    private BaseBindingResources resources;
    /**
     * Created together with the fragment so it is ready before onResume checks isGranted;
     * permission results reach it through onRequestPermissionsResult.
     */
    private LocationPermission locationPermission = new LocationPermission(this);

    /**
     * Because of the null check in onActivityCreated, a controller that already exists is reused
     * rather than replaced; it is still re-initialized with the new views.
     */
    @InstanceState
    private StoreSearchController searchController;
    @InstanceState
    private SearchOptionStatus searchOptionStatus;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment StoreSearchFragment.
     */
    public static StoreSearchFragment newInstance() {
        StoreSearchFragment fragment = new StoreSearchFragment();
        // An empty Bundle means getArguments is non-null even when there are no scheme arguments;
        // in that case getSearchMode returns Normal and getStoreNo returns null.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public enum SearchMode {
        Normal, Inventory
    }

    public SearchMode getSearchMode() {
        Bundle args = getArguments();
        if (args != null) {
            String mode = args.getString("scheme:mode");
            // Only the exact value "inventory" selects Inventory. A missing key, different letter
            // case or any other value gives Normal.
            if ("inventory".equals(mode)) {
                return SearchMode.Inventory;
            }
        }
        return SearchMode.Normal;
    }

    public String getStoreNo() {
        Bundle args = getArguments();
        // A non-null store number makes searchAtLocation replace the request's distance with the
        // start data's check_in_distance.
        if (args == null) return null; // if no args, return null
        else return args.getString("scheme:store_no");
    }

    public void showOptionPanel() {
        // Also changes the tile arrow and tile text; resources must already exist, so this works
        // only after createContentView has run.
        searchController.setOptionFragmentIsOpen(true);
        binding.optionTile.setArrowDirection(StoreSearchOptionTileView.ArrowDirection.UP);
        binding.optionTile.setText(resources.store_search_header);
    }

    public void hideOptionPanel(SearchOptionStatus searchOptionStatus) {
        searchController.setOptionFragmentIsOpen(false);
        // Kept so the next tap on the option tile reuses this status.
        this.searchOptionStatus = searchOptionStatus;
        binding.optionTile.setArrowDirection(StoreSearchOptionTileView.ArrowDirection.DOWN);
        hideOptionsHint();
    }

    public void submitSearch(@NonNull StoreSearchParams searchRequest) {
        // The flag is set before searching, so the controller can tell this search came from the
        // option panel's button.
        searchController.setOptionFragmentSearchBtnClicked(true);
        searchController.searchStore(1, searchRequest); // NOTE: Always page 1
    }

    public void resetMainNavigation() {
        FragmentActivity topActivity = getActivity();
        if (topActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)topActivity;
            mainActivity.setupToolbar();
            mainActivity.setUpDrawer();
        }
    }

    public void resetAppBarOffset() {
        // Assumes the app bar sits in a CoordinatorLayout. An offset of 0 brings the app bar back
        // to fully expanded, and setting the params again applies the change.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) binding.appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(0); // set to zero offset
            params.setBehavior(behavior);
            binding.appBarLayout.setLayoutParams(params);
        }
    }

    public void showOptionsHint() {
        Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        binding.relativeLayoutWrapper.startAnimation(fadeAnim);
        binding.relativeLayoutWrapper.setVisibility(View.VISIBLE);
        // Posting the arrow change queues it on the tile's message queue, so it runs after the
        // current pass instead of at once.
        binding.optionTile.post(new Runnable() {
            @Override
            public void run() {
                binding.optionTile.setArrowDirection(StoreSearchOptionTileView.ArrowDirection.UP);
            }
        });
    }

    private void searchAtLocation(double lat, double lng) {
        StoreSearchController.SearchLocation prevSearch = searchController.getLocationByLastSearch();
        // The exact double comparison stops a repeat search when onResume reports the same point
        // again, for example the same fallback position on two resumes. In that case the map is
        // not requested again either.
        if (prevSearch != null && prevSearch.lat == lat && prevSearch.lng == lng) {
            return;
        }
        searchController.setLocationByLastSearch(lat, lng);

        StoreSearchParams request = searchController.createParametersForInitialSearch();

        if (getStoreNo() != null) {
            // if a store number is given, set distance from start json.
            request.distance = MobileAppModel.getInstance().getCachedStart().get("check_in_distance");
        }
        // Always page 1; after each new search the map interface is requested again for the same
        // container.
        searchController.searchStore(1, request);

        googleMapFragment.getMapAsync(searchController.createMapInterface(mapContainer));
    }

    private void hideOptionsHint() {
        Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        binding.relativeLayoutWrapper.startAnimation(fadeAnim);
        binding.relativeLayoutWrapper.setVisibility(View.INVISIBLE);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_store_search, container, false);
        // The binding and the resources field get separate BaseBindingResources instances.
        // getTitle and the panel methods use the field, so they depend on this method having run.
        binding.setResources(new BaseBindingResources());
        resources = new BaseBindingResources();

        return binding.getRoot();
    }

    @Nullable
    @Override
    public String getTitle() {
        return resources.search_store;
    }

    @Override
    public int getMenuResId() {
        return 3;
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/store_locator/"; // 末尾の / に注意
    }

    @Override
    public Bundle getExtras() {
        Bundle args = new Bundle();
        args.putString(Constants.screenNameKey, Constants.appPath + Constants.storePath);
        args.putString(Constants.pageGroupKey, Constants.storeName);
        return args;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment's child manager as the container for the store locator tab.
        getPresenter().registerTabFragmentManager(R.id.tab_content5, TransitionManager.storeLocatorTabId, getChildFragmentManager());

        boolean inventoryMode = getSearchMode() == SearchMode.Inventory;

        // 1. init controller
        if (searchController == null) {
            searchController = new StoreSearchController();
        }
        // Set before initialize so the controller already has the permission helper when it
        // starts.
        searchController.setLocationPermissionManager(locationPermission);
        searchController.initialize(StoreSearchFragment.this, getPresenter(), binding.storeList, binding.appBarLayout, inventoryMode);
        searchController.readAreaList();

        // 2. init map fragment
        mapContainer = getView().findViewById(R.id.mapFragment);
        // mapフラグメントは作成後にすぐ表示しない
        mapContainer.setVisibility(View.INVISIBLE);
        // 表示する地図の位置・ズームレベルを設定(create fragment)
        CameraPosition position = new CameraPosition.Builder()
                .target(StoreSearchController.getDefaultPosition())
                .zoom(MobileAppModel.getInstance().getCachedStart().getFloat("map_initial_scale"))
                .build();
        // The camera starts at the controller's default position, with the zoom taken from the
        // start data's map_initial_scale.
        GoogleMapOptions options = new GoogleMapOptions().camera(position);
        googleMapFragment = SupportMapFragment.newInstance(options);
        // commit is asynchronous; getMapAsync is called on the new fragment right away, without
        // waiting for the transaction to finish.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.mapFragment, googleMapFragment)
                .commit();
        // バックグラウンドで地図をロード
        googleMapFragment.getMapAsync(searchController.createMapInterface(mapContainer));

        // 3. event listener
        binding.optionTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // topPadding is the part of the option tile still visible above the scrolled
                // content: a 120 px tile scrolled by 50 gives 70, and scrolled by 150 gives 0. The
                // overlay and the panel are placed at that y.
                int topPadding = 0;
                if (binding.optionTile.getMeasuredHeight() > binding.scrollContainer.getScrollY()) {
                    topPadding = binding.optionTile.getMeasuredHeight() - binding.scrollContainer.getScrollY();
                }
                binding.relativeLayoutWrapper.setY(topPadding);

                // The same status object is passed each time the panel opens, and hideOptionPanel
                // replaces it, so reopening shows the last choices.
                if (searchOptionStatus == null) {
                    searchOptionStatus = new SearchOptionStatus();
                }

                StoreSearchOptionFragment fragment = StoreSearchOptionFragment.newInstance(searchOptionStatus, topPadding);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The four animations are for enter, exit, pop enter and pop exit; adding to the
                // back stack means Back closes the panel.
                ft.setCustomAnimations(R.anim.top_to_bottom, R.anim.bottom_to_top, R.anim.top_to_bottom, R.anim.bottom_to_top);
                ft.replace(R.id.relativeLayoutWrapper, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the controller created in onActivityCreated to release its map controller once the
        // view is gone.
        searchController.disposeMapController();
    }

    @Override
    public void onPause() {
        // The drawer listener is removed while paused, and onResume sets up the toolbar and drawer
        // again through resetMainNavigation.
        FragmentActivity topActivity = getActivity();
        if (topActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) topActivity;
            mainActivity.removeDrawerListener();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        resetMainNavigation();

        if (searchController != null) {
            // When there is no controller yet, no location is requested. The GPS callback may
            // arrive later, and searchAtLocation ignores it if the coordinates have not changed.
            if (GeolocationController.getInstance().isGpsEnabled() && locationPermission.isGranted()) {
                GeolocationController.getInstance().requestLocation(new GeolocationController.ResultCallback() {
                    @Override
                    public void onResult(double lat, double lng, @NonNull GeolocationController.LocationSource source) {
                        searchAtLocation(lat, lng);
                    }
                }, GeolocationController.LocationMode.UPDATE_LOCATION); // 位置情報更新モード
            } else {
                LatLng current = GeolocationController.getInstance().getCurrentLatLng(); // get current position
                searchAtLocation(current.latitude, current.longitude);
            }

        }
    }
}
