/*
 * Starts the unlink request for the re-agreement screen: it disables both buttons and shows
 * progress, then asks AccountModel to delete the linkage with an UnlinkCallback that re-enables
 * them.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.app.Activity;
import android.view.View;

import com.dorritor.ja.catalogue.databinding.ReAgreementBinding;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

class UnlinkClickListener implements View.OnClickListener {

    final ReAgreementPresenter presenter;
    final ReAgreementBinding binding;
    final Activity activity;

    UnlinkClickListener(ReAgreementPresenter presenter, ReAgreementBinding binding, Activity activity) {
        this.presenter = presenter;
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Disabling first prevents a second tap from sending another delete request while one is
        // pending.
        presenter.onNetworkConnectionStarted(binding);
        AccountModel.getInstance().deleteLinkage(new UnlinkCallback(this));
    }

}
