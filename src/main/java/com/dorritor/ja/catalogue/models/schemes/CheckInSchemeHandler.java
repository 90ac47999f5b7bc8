/*
 * Gives WebSchemeHandler the host "checkin"; the class overrides getHost and nothing else, so
 * transitions follow the inherited handling.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the store check-in screen (ignored by TransitionManager unless Start enables check-in).
 */
public class CheckInSchemeHandler extends WebSchemeHandler
{
	public CheckInSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "checkin";
	}
}
