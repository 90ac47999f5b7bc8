package com.dorritor.catalogue.components.search.store;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.InstanceState;

public class StoreSearchMapActivity extends BaseActivity {

    @InstanceState
    private StoreSearchResults mapFragment;

    private void setupActionBar() {
        setToolbarNavigationDrawable(null);
    }

    /**
     * Holds one StoreSearchResults to hand to the next map activity. Taking it empties the slot,
     * so a second take builds a new instance.
     */
    public static class MapFragmentCache {
        private static StoreSearchResults cachedFragment;

        private static StoreSearchResults takeCachedFragment() {
            if (cachedFragment == null) {
                return new StoreSearchResults();
            } else {
                StoreSearchResults fragment = cachedFragment;
                cachedFragment = null; // the cached instance is handed out only once
                return fragment;
            }
        }

        public static void setCachedFragment(StoreSearchResults fragment) {
            cachedFragment = fragment;
        }
    }

    public StoreSearchResults getMapFragment() {
        return mapFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setupActionBar();
        // The cache is consumed only on a fresh start. When state is restored it is left untouched
        // and mapFragment is not reassigned here.
        if (state == null) {
            mapFragment = MapFragmentCache.takeCachedFragment(); // obtain fragment first
        }
        StoreSearchMapFragment fragment = new StoreSearchMapFragment();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(int viewId) {
        return viewId == 0;
    }

}
