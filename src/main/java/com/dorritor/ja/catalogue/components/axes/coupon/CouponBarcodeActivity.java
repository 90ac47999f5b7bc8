/*
 * Hosts the coupon barcode screen in a modal activity. It sets the closing result first, then
 * hands the link arguments to a new CouponBarcodeFragment and places that fragment in the main
 * contents container.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;

/**
 * Modal host of the barcodes of the selected coupons (link host of CouponBarcodeSchemeHandler).
 * However it closes, it answers "coupon_barcode_closed", which the coupon list waits for.
 */
public class CouponBarcodeActivity extends CouponModalActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before any content is shown, so every way out, including the back key,
        // returns code 102 with this action.
        setResult(102, new Intent("coupon_barcode_closed"));
        final CouponBarcodeFragment fragment = new CouponBarcodeFragment();
        passSchemeArgsToFragment(fragment);
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }
}
