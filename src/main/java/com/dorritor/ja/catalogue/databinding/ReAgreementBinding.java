/*
 * Drives the re-agreement screen. Labels come from a BaseBindingResources, and a load-failed flag
 * switches between the terms image and a failure message. Both setters re-apply everything, so
 * they can be called in any order.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

import com.dorritor.catalogue.BaseBindingResources;

/** Binding of fragment_re_agreement: the terms image (or a failure text), agree and unlink buttons. */
public class ReAgreementBinding extends SimpleBinding {
    @NonNull public final ImageView imageView;
    @NonNull public final TextView loadFailedText;
    @NonNull public final Button agreeButton;
    @NonNull public final Button unlinkButton;
    @NonNull public final View progressView;
    @Nullable private BaseBindingResources mResources;
    /**
     * False at start, so the image is shown and the failure text is gone until
     * setLoadFailed(true).
     */
    private boolean mLoadFailed;

    public ReAgreementBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        imageView = root.findViewById(R.id.imageView);
        loadFailedText = root.findViewById(R.id.loadFailedText);
        agreeButton = root.findViewById(R.id.agreeButton);
        unlinkButton = root.findViewById(R.id.unlinkButton);
        progressView = root.findViewById(R.id.progressView);
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    public void setLoadFailed(boolean loadFailed) {
        mLoadFailed = loadFailed;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        BaseBindingResources res = mResources;
        // Without resources the labels stay as they are, but the visibility switch below still
        // runs.
        if (res != null) {
            text(loadFailedText, res.get("re_agreement_load_failed"));
            text(agreeButton, res.get("re_agreement_agree"));
            text(unlinkButton, res.get("re_agreement_unlink"));
        }
        // Exactly one of the two is visible, and the hidden one is GONE so it takes no space;
        // progressView is not touched here.
        visible(loadFailedText, mLoadFailed);
        visible(imageView, !mLoadFailed);
    }
}
