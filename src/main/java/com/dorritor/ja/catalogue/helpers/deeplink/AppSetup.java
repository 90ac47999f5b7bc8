/*
 * Records in the application object that the attribution set-up has run, and answers whether an
 * incoming link must be held back for it. In this code no link is ever held back.
 */
package com.dorritor.ja.catalogue.helpers.deeplink;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;

/**
 * Set-up of the install-attribution SDK, run from both entry points (idempotent). The tree holds
 * no developer key for the SDK, so it is not started and no link has to wait for its attribution
 * callback.
 */
public final class AppSetup {

    private AppSetup() {
    }

    /** Marks the set-up as done for this process (MainApplication.appsFlyerInitialized). */
    public static synchronized void init(@NonNull Context context) {
        // Without an application instance the call does nothing; repeated calls only set the flag
        // again, and synchronized keeps concurrent callers apart.
        MainApplication app = MainApplication.getInstance();
        if (app != null) {
            app.appsFlyerInitialized = true;
        }
    }

    /**
     * True when the link must wait for the SDK's attribution callback. The SDK is not started
     * (see above), so that callback never comes and no link waits for it.
     */
    public static boolean needsSetup(@Nullable Uri uri) {
        return false;
    }
}
