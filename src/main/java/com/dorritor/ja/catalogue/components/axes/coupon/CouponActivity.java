/*
 * Hosts the coupon list in a modal screen: on creation it wraps CouponFragment in a
 * RequiredLinkageFragment, hands it the scheme arguments and places it in the main contents
 * container through the navigator.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageFragment;

/**
 * Modal host of the coupon list (link host of CouponSchemeHandler). As on a tab page, the list is
 * shown inside RequiredLinkageFragment, which the coupon screen expects as its top fragment.
 */
public class CouponActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on every onCreate, including after recreation, since savedInstanceState is not
        // checked here.
        final RequiredLinkageFragment fragment = RequiredLinkageFragment.newInstance(
                CouponFragment.class.getName(), "coupons", new BaseBindingResources().nav_coupon);
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(final int menuItemId) {
        // Reports only menu item id 0 as available; every other id is refused in this modal.
        return menuItemId == 0;
    }
}
