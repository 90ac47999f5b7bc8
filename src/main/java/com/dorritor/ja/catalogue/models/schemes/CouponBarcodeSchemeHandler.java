/*
 * Names the host "coupon_barcode", with an underscore, for WebSchemeHandler; only getHost is
 * overridden, so transition and other behaviour are inherited.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the barcodes of the selected coupons, to use them at the till.
 */
public class CouponBarcodeSchemeHandler extends WebSchemeHandler
{
	public CouponBarcodeSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "coupon_barcode";
	}
}
