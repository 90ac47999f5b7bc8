/*
 * Runs on the main thread after the re-agreement image loads. It captures the version before
 * showing the bitmap, then re-enables the buttons and reports success so the fragment clears its
 * failure flag.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.graphics.Bitmap;

class SuccessRunnable implements Runnable {

    final Bitmap bitmap;
    final ReAgreementImageLoadListener listener;

    SuccessRunnable(ReAgreementImageLoadListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        listener.presenter.setTemporaryImageVersion();
        listener.binding.imageView.setImageBitmap(bitmap);
        listener.presenter.onNetworkConnectionFinished(listener.binding);
        listener.callback.onDownloadFinished(true);
    }
}
