/*
 * Supplies the link host "agreement" to WebSchemeHandler; only getHost is overridden, so every
 * other step of handling is inherited unchanged.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Links to the agreement pages named in Start (agreement_url and the location and push agreement URLs).
 */
public class AgreementSchemeHandler extends WebSchemeHandler
{
	public AgreementSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "agreement";
	}
}
