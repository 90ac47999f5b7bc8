/*
 * Completes a menu transition after a back navigation. When the back stack changes, it hands its
 * stored handler, manager, fragment, uri and menu index to a MenuTransitionWaiter thread.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.presentation.TransitionManager;

class MenuTransitionListener implements FragmentManager.OnBackStackChangedListener
{
	final WebSchemeHandler handler;
	final TransitionManager transitionManager;
	final BaseFragment fragment;
	final Uri uri;
	final int menuIndex;
	
	MenuTransitionListener(final WebSchemeHandler handler,
			final TransitionManager transitionManager,
			final BaseFragment fragment,
			final Uri uri,
			final int menuIndex)
	{
		this.handler = handler;
		this.transitionManager = transitionManager;
		this.fragment = fragment;
		this.uri = uri;
		this.menuIndex = menuIndex;
	}
	
	@Override
	public void onBackStackChanged()
	{
		// The listener removes itself first so it fires once. Later back-stack changes do not
		// start more waiters.
		transitionManager.removeBackStackListener(this);
		final MenuTransitionWaiter waiter = new MenuTransitionWaiter(this);
		waiter.start();
	}
}
