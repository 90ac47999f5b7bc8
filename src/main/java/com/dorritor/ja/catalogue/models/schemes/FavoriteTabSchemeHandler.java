/*
 * Provides the host "favorite_tab" for WebSchemeHandler; query values such as menu are not read in
 * this class, whose only override is getHost.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to a favourites menu ("menu" is the 1-based page); opens the favourites screen.
 */
public class FavoriteTabSchemeHandler extends WebSchemeHandler
{
	public FavoriteTabSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "favorite_tab";
	}
}
