/*
 * Opens the coupon details screen in a modal activity. It creates a CouponDetailsFragment, passes
 * it the link arguments and places it in the main contents container.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;

/** Modal host of the coupon details screen (link host of CouponDetailsSchemeHandler). */
public class CouponDetailsActivity extends CouponModalActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CouponDetailsFragment fragment = CouponDetailsFragment.newInstance();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }
}
