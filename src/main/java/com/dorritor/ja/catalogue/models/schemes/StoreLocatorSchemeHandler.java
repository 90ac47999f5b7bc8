/*
 * Provides the host "storelocator", written without a separator, for WebSchemeHandler; only
 * getHost is overridden here.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the store search.
 */
public class StoreLocatorSchemeHandler extends WebSchemeHandler
{
	public StoreLocatorSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "storelocator";
	}
}
