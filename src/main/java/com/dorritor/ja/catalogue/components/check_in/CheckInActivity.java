/*
 * Hosts a CheckInFragment in the modal layout and passes the activity's scheme arguments on to it,
 * so the fragment can build its CheckInStore in onCreate.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.IdRes;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class CheckInActivity extends BaseActivity {
    @Override
    protected boolean isMenuItemAvailable(@IdRes int id) {
        // Only the Menu.NONE id counts as available, so every real menu item id is reported as
        // unavailable.
        return id == Menu.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckInFragment fragment = new CheckInFragment();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }
}
