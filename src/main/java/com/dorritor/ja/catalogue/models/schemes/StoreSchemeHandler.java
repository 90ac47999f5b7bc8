/*
 * Provides the host "store" for WebSchemeHandler, distinct from "store_detail" and "storelocator";
 * only getHost is overridden.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the store menu screen.
 */
public class StoreSchemeHandler extends WebSchemeHandler
{
	public StoreSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "store";
	}
}
