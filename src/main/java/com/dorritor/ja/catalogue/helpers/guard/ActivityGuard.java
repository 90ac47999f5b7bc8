/*
 * Reads the account-deleted flag from the app preferences of the given activity to decide whether
 * normal start-up must stop.
 */
package com.dorritor.ja.catalogue.helpers.guard;

import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;

/**
 * Decides whether the app must stay at the splash: it does while the member account is marked
 * deleted (MainActivity then only shows the error dialog).
 */
public final class ActivityGuard {

    private ActivityGuard() {
    }

    /** False for null and in the normal state. */
    public static boolean shouldBlock(@Nullable BaseActivity activity) {
        // The short-circuit keeps a null activity from reaching the preferences constructor.
        return activity != null && new AppPreferences(activity).isAccountDeleted();
    }
}
