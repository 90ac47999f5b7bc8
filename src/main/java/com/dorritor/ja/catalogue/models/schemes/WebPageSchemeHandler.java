/*
 * Provides the host "web" for WebSchemeHandler; the "url" query value is not read in this class,
 * which overrides only getHost.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to a web page shown in the app (built by UrlBuilder from http(s) URLs; the page URL is the query "url").
 */
public class WebPageSchemeHandler extends WebSchemeHandler
{
	public WebPageSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "web";
	}
}
