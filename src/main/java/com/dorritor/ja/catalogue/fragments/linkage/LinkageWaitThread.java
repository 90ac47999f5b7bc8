/*
 * Blocks a background thread on the shared one-element flag's monitor until the flag turns true,
 * then posts a NotifyRunnable to the main thread and drops itself from the fragment's thread set;
 * an interrupt ends it without posting.
 */
package com.dorritor.ja.catalogue.fragments.linkage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class LinkageWaitThread extends Thread {

	final RequiredLinkageFragment fragment;
	final boolean[] ready;
	final Bundle args;
	final boolean animate;

	LinkageWaitThread(RequiredLinkageFragment fragment, boolean[] ready, Bundle args, boolean animate) {
		this.fragment = fragment;
		this.ready = ready;
		this.args = args;
		this.animate = animate;
	}

	@Override
	public void run() {
		synchronized (ready) {
			while (!ready[0]) {
				try {
					ready.wait();
				} catch (InterruptedException e) {
					// canceled
					return;
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new NotifyRunnable(this));
		fragment.threads.remove(this);
	}
}
