/*
 * Gives WebSchemeHandler the host "coupon_details"; overriding getHost alone leaves every
 * transition step to the inherited code.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the detail screen of one coupon.
 */
public class CouponDetailsSchemeHandler extends WebSchemeHandler
{
	public CouponDetailsSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "coupon_details";
	}
}
