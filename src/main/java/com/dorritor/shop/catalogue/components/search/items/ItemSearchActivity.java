package com.dorritor.shop.catalogue.components.search.items;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.search.items.common.EmptyResultsFragment;
import com.dorritor.ja.catalogue.components.search.items.common.ItemResultsFragment;
import com.dorritor.ja.catalogue.components.search.items.tiles.ItemResultsFactory;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;

public class ItemSearchActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_item_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SearchParameters sp = new SearchParameters();
        ItemResultsFragment fragment;
        // The extras (none: an empty Bundle) are copied into a new Bundle before parsing. If the
        // parameters can't be built, an empty-results screen is shown instead of a search.
        if (sp.makeSearchParameters(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle())) {

            fragment = ItemResultsFactory.create(sp);
        } else {

            fragment = new EmptyResultsFragment();
        }
        // Scheme arguments reach either fragment type, so this runs after the branch.
        passSchemeArgsToFragment(fragment);

        getNavigator().replaceFragmentInTabOptionalBackStack(R.id.mainContents, fragment, false);
    }

    @Override
    protected boolean isMenuItemAvailable(int id) {

        // Only menu item id 0 is offered on this screen.
        return id == 0;
    }
}
