/*
 * Asks the user to turn on location, first through an OK/Cancel dialog and then through the
 * runtime location permission request, and stores the outcome as a boolean preference. requestGps
 * and requestGpsOnce set the requesting flag and open the dialog. Continuing from the dialog leads
 * to ensureGpsEnabled, which answers at once when permission is already held, or else registers a
 * listener and requests it. Every path ends in saveGpsEnabled, directly on cancel or through
 * onGpsResult, which clears the requesting flag first. If permission is granted while the device's
 * location mode is off, the host opens the location settings screen.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.content.Context;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DisplayUtils;
import com.dorritor.ja.catalogue.permission.LocationPermission;

public class GpsPermissionHelper {

    /**
     * True from requestGps or requestGpsOnce until an answer arrives, and read through
     * isRequesting.
     */
    private boolean requesting;

    private BaseActivity activity;
    private LocationPermission locationPermission;
    private TransitionManager host;
    /** Told after each answer, once the result is stored; may be null. */
    private Runnable answerListener;

    public GpsPermissionHelper(BaseActivity activity, LocationPermission locationPermission, TransitionManager host) {
        this.activity = activity;
        this.locationPermission = locationPermission;
        this.host = host;
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    /**
     * Permission that is already held skips any prompt and goes straight to a granted result.
     * Otherwise the listener is set before requestPermissions, so each callback reaches
     * onGpsResult.
     */
    private void ensureGpsEnabled() {
        if (locationPermission.isGranted()) {
            onGpsResult(true);
            return;
        }

        LocationPermission.LocationPermissionListener listener = new LocationPermission.LocationPermissionListener() {
            @Override
            public void onDenied() {
                onGpsResult(false);
            }

            @Override
            public void onAutoDenied() {
                onGpsResult(false);
                // An automatic denial also shows the location-disabled message, after the result
                // has been saved.
                showDisabledMessage();
            }

            @Override
            public void onPermanentlyDenied() {
                onGpsResult(false);
            }

            @Override
            public void onGranted() {
                onGpsResult(true);
            }
        };
        locationPermission.setListener(listener);
        locationPermission.requestPermissions();
    }

    private void onGpsResult(boolean granted) {
        requesting = false;
        // The stored value is the live location mode, not the permission answer. Granted with the
        // mode off saves false and opens settings; denied with the mode on saves true.
        boolean gps = DisplayUtils.isLocationModeOn(getAppContext());
        saveGpsEnabled(gps);

        if (granted && !gps) {
            host.openLocationSettings();
        }
    }

    private void saveGpsEnabled(boolean gpsenable) {
        new AppPreferences(getAppContext()).edit().putBoolean("settings.gps_enabled", gpsenable).apply();
        if (answerListener != null) answerListener.run();
    }

    private void showEnableGpsDialog() {
        BaseBindingResources baseBindingResources = new BaseBindingResources();
        DialogHelper.openDialog(host, baseBindingResources.common_message_gps_required,
                baseBindingResources.message_ok, baseBindingResources.message_cancel,
                new DialogHelper.DismissListener() {
                    @Override
                    public void onDismiss(int result) {
                        // A result of 1 goes on to the permission request. Any other value clears
                        // the flag and saves false without prompting.
                        if (result == 1) {
                            ensureGpsEnabled();
                        } else {
                            requesting = false;
                            saveGpsEnabled(false);
                        }
                    }
                });
    }

    public boolean isAutoDenied() {
        return locationPermission.isAutoDenied();
    }

    public void setAnswerListener(Runnable listener) {
        answerListener = listener;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestGps() {
        requesting = true;
        showEnableGpsDialog();
    }

    public void requestGpsOnce() {
        AppPreferences prefs = new AppPreferences(getAppContext());
        // The once flag is written before the dialog opens, so only the first call ever shows it,
        // whatever the user answers. Later calls leave requesting unchanged.
        boolean once = prefs.getBoolean("settings.gps_allow_once", false);
        if (!once) {
            prefs.edit().putBoolean("settings.gps_allow_once", true).apply();
            requesting = true;
            showEnableGpsDialog();
        }
    }

    /**
     * This dialog is informational only. It has one OK button, no cancel text and an empty dismiss
     * listener, so closing it changes no state.
     */
    public void showDisabledMessage() {
        BaseBindingResources baseBindingResources = new BaseBindingResources();
        DialogHelper.openDialog(host, baseBindingResources.settings_location_disable_dialog_message_android,
                baseBindingResources.message_ok, null, new DialogHelper.DismissListener() {
                    @Override
                    public void onDismiss(int result) {
                    }
                });
    }
}
