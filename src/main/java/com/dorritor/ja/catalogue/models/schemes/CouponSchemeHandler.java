/*
 * Handles the "coupons" host. Before the inherited transition runs, it records the link's "type"
 * query value in a class-wide slot, which a later popLastTypeParameterValue call reads once and
 * clears. broadcast relays a link as a local Intent instead of transitioning.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Links to the coupon list. The "type" parameter (store or ec) of the last link is kept for the
 * coupon screen that opens, and an open coupon screen is told of the link by a local broadcast.
 */
public class CouponSchemeHandler extends WebSchemeHandler implements SchemeBroadcaster
{
	/**
	 * Shared by all instances and guarded by the class lock. It is null when the last link had no
	 * type or when the value was already popped.
	 */
	@Nullable
	private static String lastTypeParameterValue;
	
	public CouponSchemeHandler(@NonNull final Activity activity)
	{
		super(activity);
	}
	
	@Override
	public String getHost()
	{
		return "coupons";
	}
	
	/** The type of the last handled coupons link, cleared by this call. */
	@Nullable
	public static synchronized String popLastTypeParameterValue()
	{
		final String type = lastTypeParameterValue;
		lastTypeParameterValue = null;
		return type;
	}
	
	@Override
	public void transition(@NonNull final Uri uri)
	{
		// The value is stored before super.transition, so it is already in place while the
		// transition runs. A link without a type overwrites an earlier value with null.
		synchronized (CouponSchemeHandler.class)
		{
			lastTypeParameterValue = uri.getQueryParameter("type");
		}
		super.transition(uri);
	}
	
	@Override
	public void broadcast(final Uri uri)
	{
		final Activity activity = getActivity();
		if (activity == null)
			return;
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("ACTION_TRANSITION_WITH_SCHEME").putExtra("ARG_TRANSITION_URI", uri));
	}
}
