/*
 * Provides the host "store_detail"; the store_no query value is not read here, as only getHost is
 * overridden.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to a store's detail screen (query store_no).
 */
public class StoreDetailSchemeHandler extends WebSchemeHandler
{
	public StoreDetailSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "store_detail";
	}
}
