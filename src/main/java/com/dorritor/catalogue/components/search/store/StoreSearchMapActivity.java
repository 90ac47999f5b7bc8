/*
 * Shows store search results on a map screen. Results arrive through a static, one-time cache: a
 * caller stores them with setCachedResults, and onCreate takes them on a fresh start, which also
 * clears the cache. They are then available through getSearchResults while a new
 * StoreSearchMapFragment, given the scheme arguments, is placed in mainContents.
 */
package com.dorritor.catalogue.components.search.store;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.InstanceState;

public class StoreSearchMapActivity extends BaseActivity {

    @InstanceState
    private StoreSearchResults searchResults;

    private void setupActionBar() {
        setToolbarNavigationDrawable(null);
    }

    public static class SearchResultsCache {
        /**
         * Static, so it lives for the whole process and holds only one results object; a second
         * setCachedResults before a take replaces the first.
         */
        private static StoreSearchResults cachedResults;

        private static StoreSearchResults takeCachedResults() {
            if (cachedResults == null) {
                // An empty cache produces a new, empty results object, so searchResults is not
                // null after a fresh start.
                return new StoreSearchResults();
            } else {
                StoreSearchResults results = cachedResults;
                cachedResults = null; // the cached instance is handed out only once
                return results;
            }
        }

        public static void setCachedResults(StoreSearchResults results) {
            cachedResults = results;
        }
    }

    public StoreSearchResults getSearchResults() {
        return searchResults;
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
        // and searchResults is not reassigned here.
        if (state == null) {
            // Taken before the fragment is created, so the results are already stored in the
            // activity when the fragment is added.
            searchResults = SearchResultsCache.takeCachedResults(); // obtain results first
        }
        // A new map fragment is created on every onCreate, including after a state restore.
        StoreSearchMapFragment fragment = new StoreSearchMapFragment();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(int viewId) {
        return viewId == 0;
    }

}
