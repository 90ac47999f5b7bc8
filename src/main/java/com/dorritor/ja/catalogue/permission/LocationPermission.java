/*
 * Requests fine and coarse location and routes the result to one LocationPermissionListener. A
 * preference flag records a permanent denial so that later denials can be reported as automatic.
 * The flag is set on a permanent denial and cleared whenever fine location is found granted. A
 * granted result is also broadcast through PermissionBroadcaster.
 */
package com.dorritor.ja.catalogue.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;

public class LocationPermission extends PermissionRequester {
    private static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance shares it, and it stays true for the rest of the process once any
     * request is made.
     */
    private static boolean locationRequested;

    private LocationPermissionListener listener;

    public LocationPermission(final Fragment fragment) {
        super(fragment);
    }

    public LocationPermission(final BaseActivity baseActivity) {
        super(baseActivity);
    }

    public static boolean isLocationGranted(@Nullable Context context) {
        // Only fine location is checked; coarse location alone does not count as granted.
        boolean granted = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (granted) {
            setAutoDenied(context, false);
        }
        return granted;
    }

    private static void setAutoDenied(@Nullable Context context, boolean value) {
        new AppPreferences(context).edit()
                .putBoolean("location_permission_auto_denied", value)
                .apply();
    }

    @Override
    protected int getRequestCode() {
        return 5000;
    }

    @Override
    protected String[] getPermissions() {
        return LOCATION_PERMISSIONS;
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    public boolean isGranted() {
        // The base check uses getPermission, so this also looks at fine location only, and a grant
        // clears the stored auto-denied flag.
        boolean granted = super.isGranted();
        if (granted) {
            setAutoDenied(getContext(), false);
        }
        return granted;
    }

    @Override
    protected void onDenied() {
        if (listener != null) {
            // A denial while the flag from an earlier permanent denial is still set is reported as
            // onAutoDenied instead of onDenied.
            if (isAutoDenied()) {
                listener.onAutoDenied();
            } else {
                listener.onDenied();
            }
        }
    }

    @Override
    protected void onPermanentlyDenied() {
        setAutoDenied(getContext(), true);
        if (listener != null) {
            listener.onPermanentlyDenied();
        }
    }

    @Override
    protected void onGranted() {
        if (listener != null) {
            listener.onGranted();
        }
        // Broadcast after the listener runs, so other components also learn of the grant.
        PermissionBroadcaster.getInstance().notifyListeners();
    }

    @Override
    public void requestPermissions() {
        locationRequested = true;
        super.requestPermissions();
    }

    public boolean isAutoDenied() {
        // True only while fine location is not granted and a permanent denial was recorded
        // earlier.
        return !isGranted() && new AppPreferences(getContext()).getBoolean("location_permission_auto_denied", false);
    }

    public boolean wasRequested() {
        return locationRequested;
    }

    public interface LocationPermissionListener {
        void onDenied();

        void onAutoDenied();

        void onPermanentlyDenied();

        void onGranted();
    }

    public void setListener(LocationPermissionListener listener) {
        this.listener = listener;
    }
}
