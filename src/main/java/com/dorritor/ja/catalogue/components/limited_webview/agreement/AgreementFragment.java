/*
 * Web fragment for the agreement page that reports page type "agreement".
 */
package com.dorritor.ja.catalogue.components.limited_webview.agreement;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.core.limited.BaseWebFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class AgreementFragment extends BaseWebFragment {

    public AgreementFragment() {
        Bundle args = new Bundle();
        MobileAppModel model = MobileAppModel.getInstance();
        // getCachedStart is used without a null check, so start data must already be cached when
        // this fragment is built.
        args.putString("url", model.getCachedStart().get("agreement_url"));
        setArguments(args);
    }

    @Override
    @NonNull
    public String getPageType() {
        return "agreement";
    }
}
