/*
 * Runs on the main thread after the re-agreement image fails to load: it hides progress,
 * re-enables both buttons and reports failure to the fragment.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.view.View;

class FailureRunnable implements Runnable {

    final ReAgreementImageLoadListener listener;

    FailureRunnable(ReAgreementImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.binding.progressView.setVisibility(View.GONE);
        listener.presenter.onNetworkConnectionFinished(listener.binding);
        listener.callback.onDownloadFinished(false);
    }
}
