/*
 * Provides the host "itemsearch" for WebSchemeHandler; search parameters are not read in this
 * class, since getHost is its only override.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the item search; a push with usable search parameters opens the results directly.
 */
public class ItemSearchSchemeHandler extends WebSchemeHandler
{
	public ItemSearchSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "itemsearch";
	}
}
