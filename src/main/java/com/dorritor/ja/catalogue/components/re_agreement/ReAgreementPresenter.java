/*
 * Presenter behind the re-agreement screen: it starts the image download, toggles the progress
 * view and buttons around network work, and wires the agree and unlink buttons. Its fields are all
 * transient, so a deserialized instance has no fields set and the fragment rebuilds it. The
 * version shown is captured in mTemporaryImageVersion when the image loads and saved through
 * ReAgreementHandler when the user agrees.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.databinding.ReAgreementBinding;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

import java.io.Serializable;

class ReAgreementPresenter implements Serializable {
    /**
     * Package-visible so UnlinkCallback can read the success message.
     */
    final transient BaseBindingResources mBindingResource;
    private final transient TransitionManager mTransitionManager;
    private final transient ReAgreementHandler mReAgreementHandler;
    /**
     * Set by setTemporaryImageVersion from SuccessRunnable and written out by the agree button.
     */
    private transient int mTemporaryImageVersion;

    public ReAgreementPresenter(@NonNull TransitionManager transitionManager,
                                @NonNull BaseBindingResources baseBindingResources,
                                ReAgreementHandler reAgreementHandler) {
        mTransitionManager = transitionManager;
        mBindingResource = baseBindingResources;
        mReAgreementHandler = reAgreementHandler;
    }

    /**
     * Shared by the image load and the unlink request: both end by hiding progress and re-enabling
     * the two buttons.
     */
    final void onNetworkConnectionFinished(@NonNull ReAgreementBinding binding) {
        binding.progressView.setVisibility(View.GONE);
        binding.agreeButton.setEnabled(true);
        binding.unlinkButton.setEnabled(true);
    }

    final void onNetworkConnectionStarted(@NonNull ReAgreementBinding binding) {
        binding.progressView.setVisibility(View.VISIBLE);
        binding.agreeButton.setEnabled(false);
        binding.unlinkButton.setEnabled(false);
    }

    /*
     * 画像の読み込み成功時に、表示中の画像のバージョンを一時的に保持する。
     */
    final void setTemporaryImageVersion() {
        // Read at display time, so a Start version that changes later does not alter what an agree
        // press saves.
        mTemporaryImageVersion =
                MobileAppModel.getInstance().getCachedStart().getInt("re_agreement_ec_version");
    }


    public void downloadImage(@NonNull ReAgreementBinding binding, @NonNull DownloadCallback callback) {
        String url = MobileAppModel.getInstance().getCachedStart().get("re_agreement_ec_image_url");

        // This presenter, the binding and the callback travel together in the listener so the
        // runnables can update the screen.
        ImageLoader.getInstance().loadImage(url, new ReAgreementImageLoadListener(this, binding, callback));
    }

    public void initButtonClickListener(@NonNull ReAgreementBinding binding, Activity activity) {
        binding.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveVersion ignores negative values, so only a version of 0 or more is stored
                // before the screen closes.
                mReAgreementHandler.saveVersion(mTemporaryImageVersion);
                // The activity is checked because it may be null, in which case the version is
                // saved but nothing closes.
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        binding.unlinkButton.setOnClickListener(new UnlinkClickListener(this,
                binding,
                activity
        ));
    }
}
