/*
 * Posted to the main thread by the waiter. It calls transitionMenu on the handler again with the
 * stored uri and menu index.
 */
package com.dorritor.ja.catalogue.models.schemes;

class MenuTransitionRunnable implements Runnable
{
	final MenuTransitionWaiter waiter;
	
	MenuTransitionRunnable(final MenuTransitionWaiter waiter)
	{
		this.waiter = waiter;
	}
	
	@Override
	public void run()
	{
		MenuTransitionListener listener = waiter.listener;
		listener.handler.transitionMenu(listener.uri, listener.menuIndex);
	}
}
