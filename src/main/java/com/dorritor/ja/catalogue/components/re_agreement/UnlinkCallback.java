/*
 * Handles the result of deleting the account linkage from the re-agreement screen. Both outcomes
 * hide progress and re-enable the buttons; success also shows a short toast whose dismissal
 * finishes the activity through DismissListener. On failure the screen stays open, so the user can
 * retry or agree.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.dialogs.ToastHelper;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.Linkage;

class UnlinkCallback implements ApiCallback<Linkage> {

    /**
     * Package-visible so DismissListener can reach the activity through it.
     */
    final UnlinkClickListener clickListener;

    UnlinkCallback(UnlinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFailure(int responseCode, @Nullable Linkage model)  {
        clickListener.presenter.onNetworkConnectionFinished(clickListener.binding);
    }

    @Override
    public void onSuccess(@NonNull Linkage linkage) {
        clickListener.presenter.onNetworkConnectionFinished(clickListener.binding);

        // Without an activity there is no toast and no dismissal, so the screen is not finished.
        if (clickListener.activity != null) {
            ToastHelper toast = ToastHelper.makeToast(
                    clickListener.activity,
                    clickListener.presenter.mBindingResource.re_agreement_ec_unlinkage_succeeded,
                    Toast.LENGTH_SHORT
            );
            toast.setOnDismissListener(new DismissListener(this));
            toast.show();
        }
    }
}
