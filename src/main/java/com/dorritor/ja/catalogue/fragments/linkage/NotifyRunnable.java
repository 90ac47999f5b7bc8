/*
 * Runs on the main thread once a linkage request has finished. If the fragment is not resumed or
 * has no context, it parks the arguments in pendingArgs for the next onResume. Otherwise it reads
 * the stored linkage, shows content or the placeholder, and hides progress.
 */
package com.dorritor.ja.catalogue.fragments.linkage;

import android.content.Context;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;

class NotifyRunnable implements Runnable {

	final LinkageWaitThread waitThread;

	NotifyRunnable(LinkageWaitThread waitThread) {
		this.waitThread = waitThread;
	}

	@Override
	public void run() {
		final Context context = waitThread.fragment.getContext();
		if (!waitThread.fragment.resumed || context == null) {
			// onSaveInstanceState is already called, or fragment is detached
			waitThread.fragment.pendingArgs = waitThread.args;
			return;
		} else if (waitThread.fragment.isActivityFinishing()) {
			return;
		}

		AppPreferences prefs = new AppPreferences(context);
		boolean linked = prefs.getLinkage() != null;
		waitThread.fragment.showContent(linked, waitThread.animate, waitThread.args);
		MainApplication.getInstance().hideProgress();
	}
}
