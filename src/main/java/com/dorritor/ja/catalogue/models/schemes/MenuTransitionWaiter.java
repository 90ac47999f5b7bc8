/*
 * Polls every 50 ms until the manager's current fragment is no longer the one the listener
 * captured. It then posts MenuTransitionRunnable to the main looper.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.os.Handler;
import android.os.Looper;

class MenuTransitionWaiter extends Thread
{
	final MenuTransitionListener listener;
	
	MenuTransitionWaiter(final MenuTransitionListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		// 表示中のフラグメントが切り替わるまで待つ
		while (listener.fragment == listener.transitionManager.getCurrentActivityFragment())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			
			}
		}
		
		// The menu transition is posted to the main looper instead of running on this thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new MenuTransitionRunnable(this));
	}
}
