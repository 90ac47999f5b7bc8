/*
 * Decides whether new terms need accepting by comparing the terms version in the cached start
 * config with the one stored in preferences. It records acceptance by opening a dialog and storing
 * the remote version. needsAcceptance returns false when no start is cached or no version is
 * stored, while acceptTerms requires a cached start.
 */
package com.dorritor.ja.catalogue.terms;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

public class TermsOfServiceChecker {

    private final Context context;
    private final TransitionManager navigator;
    private BaseBindingResources resources;

    public TermsOfServiceChecker(@NonNull Context context) {
        this(context, null);
    }

    /**
     * navigator is null when the one-argument constructor is used and is passed to DialogHelper
     * unchanged.
     */
    public TermsOfServiceChecker(@NonNull Context context, @Nullable TransitionManager navigator) {
        this.context = context;
        this.navigator = navigator;

        resources = new BaseBindingResources();
    }

    public boolean needsAcceptance() {
        final Start start = MobileAppModel.getInstance().getCachedStart();
        if (start != null) {
            final AppPreferences pref = new AppPreferences(context);
            // With no stored version the default MAX_VALUE is never exceeded, so a first run needs
            // no acceptance. For example, stored 2 and remote 3 gives true, while stored 3 and
            // remote 3 gives false.
            int localTermsOfServiceVersion = pref.getInt("terms_of_service_version", Integer.MAX_VALUE);
            int remoteTermsOfServiceVersion = start.getInt("terms_of_service_version");
            return (remoteTermsOfServiceVersion > localTermsOfServiceVersion);
        } else {
            return false;
        }
    }

    public void acceptTerms() {
        // The dialog opens before the version is saved, and apply writes the preference
        // asynchronously.
        DialogHelper.openDialog(navigator, resources.terms_of_service_popup_msg, resources.message_ok, null);

        final Start start = MobileAppModel.getInstance().getCachedStart();
        final AppPreferences pref = new AppPreferences(context);
        // The cached start must exist here, because it is dereferenced without a check.
        pref.edit().putInt("terms_of_service_version", start.getInt("terms_of_service_version")).apply();
    }
}
