/*
 * Maps the hosts "tab1" to "tab6" onto one handler, whose nested subclasses fix the tab number.
 * transition first lets a modal screen take the link. It then selects the 0-based tab on the
 * TransitionManager and passes the same index to transitionMenu.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.presentation.TransitionManager;

/**
 * Links to a tab of the main screen, host "tab&lt;N&gt;" with an optional 1-based "menu" page. In a
 * modal screen the modal closes and the link is handed to the main screen; there the tab is
 * selected and then the menu page.
 */
public abstract class TabSchemeHandler extends WebSchemeHandler
{
	/**
	 * 1-based, as in the host; subtracting one gives the TransitionManager index, so host tab3
	 * selects index 2.
	 */
	private final int tabNumber;
	
	/**
	 * Package-private, so tabs are created only through the nested Tab1 to Tab6 classes or other
	 * code in this package.
	 */
	TabSchemeHandler(@NonNull final Activity activity, final int tabNumber)
	{
		super(activity);
		this.tabNumber = tabNumber;
	}
	
	@Override
	public String getHost()
	{
		return "tab" + tabNumber;
	}
	
	@Override
	public void transition(@NonNull final Uri uri)
	{
		// A true result ends handling here, and no tab is selected on this screen.
		if (closeModalIfNeeded(uri))
			return;
		
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		manager.setCurrentTab(tabNumber - 1);
		transitionMenu(uri, tabNumber - 1);
	}
	
	/**
	 * Each subclass keeps the single Activity constructor that the other handlers have, with its
	 * tab number fixed.
	 */
	public static class Tab1 extends TabSchemeHandler
	{
		public Tab1(@NonNull final Activity activity) { super(activity, 1); }
	}
	
	public static class Tab2 extends TabSchemeHandler
	{
		public Tab2(@NonNull final Activity activity) { super(activity, 2); }
	}
	
	public static class Tab3 extends TabSchemeHandler
	{
		public Tab3(@NonNull final Activity activity) { super(activity, 3); }
	}
	
	public static class Tab4 extends TabSchemeHandler
	{
		public Tab4(@NonNull final Activity activity) { super(activity, 4); }
	}
	
	public static class Tab5 extends TabSchemeHandler
	{
		public Tab5(@NonNull final Activity activity) { super(activity, 5); }
	}
	
	public static class Tab6 extends TabSchemeHandler
	{
		public Tab6(@NonNull final Activity activity) { super(activity, 6); }
	}
}
