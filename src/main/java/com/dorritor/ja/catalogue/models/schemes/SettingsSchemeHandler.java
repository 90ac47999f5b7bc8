/*
 * Provides the host "settings" for WebSchemeHandler; this class reads no query values and
 * overrides getHost only, inheriting the transition.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the settings screen (SettingsFragment), pushed into the current tab.
 */
public class SettingsSchemeHandler extends WebSchemeHandler
{
	public SettingsSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "settings";
	}
}
