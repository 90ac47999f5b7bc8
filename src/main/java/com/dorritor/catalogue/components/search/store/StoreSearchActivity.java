/*
 * Hosts the store search screen in the modal layout by creating a StoreSearchFragment, passing the
 * launching scheme's arguments to it and placing it in mainContents.
 */
package com.dorritor.catalogue.components.search.store;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class StoreSearchActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        StoreSearchFragment fragment = StoreSearchFragment.newInstance();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(int viewId) {
        // Only the item with id 0 is reported as available.
        return viewId == 0;
    }
}
