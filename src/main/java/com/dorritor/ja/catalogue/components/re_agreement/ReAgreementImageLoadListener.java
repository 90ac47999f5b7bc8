/*
 * Receives ImageLoader events for the re-agreement image and routes them to the presenter, binding
 * and download callback. Success and failure are posted to the main looper as SuccessRunnable and
 * FailureRunnable, which read this object's package-visible fields. onLoadingStarted calls the
 * presenter directly on whatever thread ImageLoader uses.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dorritor.ja.catalogue.databinding.ReAgreementBinding;
import com.dorritor.ja.catalogue.utils.image.FailReason;
import com.dorritor.ja.catalogue.utils.image.ImageLoadListener;

/**
 * Re-agreement画像の読み込み状態をハンドルする
 */
class ReAgreementImageLoadListener implements ImageLoadListener {
    final ReAgreementPresenter presenter;
    final ReAgreementBinding binding;
    final DownloadCallback callback;

    ReAgreementImageLoadListener(ReAgreementPresenter presenter,
                                 ReAgreementBinding binding,
                                 DownloadCallback callback) {
        this.presenter = presenter;
        this.binding = binding;
        this.callback = callback;
    }


    /**
     * 画像読み込み成功時
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap img) {
        // The bitmap is handed to the runnable, which shows it and captures the version on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new SuccessRunnable(
                this, img
        ));
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Shows progress and disables both buttons so neither can be pressed while the image
        // loads.
        presenter.onNetworkConnectionStarted(binding);
    }

    /**
     * 画像読み込み失敗時
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason reason) {
        new Handler(Looper.getMainLooper()).post(new FailureRunnable(
                this
        ));
    }

}
