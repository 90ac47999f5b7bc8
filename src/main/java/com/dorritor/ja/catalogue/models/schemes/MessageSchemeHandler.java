/*
 * Provides the host "message" for WebSchemeHandler; with getHost as the sole override, the
 * transition is fully inherited.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the message list.
 */
public class MessageSchemeHandler extends WebSchemeHandler
{
	public MessageSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "message";
	}
}
