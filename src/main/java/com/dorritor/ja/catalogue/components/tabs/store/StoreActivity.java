/*
 * Modal activity that hosts a single StoreTabFragment in its main content area and allows only
 * menu item id 0.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class StoreActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Main パネル
        StoreTabFragment fragment = new StoreTabFragment();
        // Scheme arguments are attached before the fragment is placed.
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(int itemId) {
        return itemId == 0;
    }
}
