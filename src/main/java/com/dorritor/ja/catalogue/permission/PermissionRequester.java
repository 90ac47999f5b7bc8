/*
 * Base class for runtime permission requests made through a weakly held activity or fragment.
 * requestPermissions records whether a rationale should be shown, then asks for the permissions.
 * The host must pass the result to onRequestPermissionsResult, which records the rationale state
 * again and picks onGranted, onDenied or onPermanentlyDenied. Subclasses supply the request code,
 * the permissions to ask for, and the single permission used for rationale and grant checks.
 */
package com.dorritor.ja.catalogue.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorritor.catalogue.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class PermissionRequester {
    /**
     * Decides which reference getContext, requestPermissions and the rationale calls use; the last
     * attach call wins.
     */
    protected boolean usesActivity;
    protected WeakReference<BaseActivity> activityRef;
    protected WeakReference<Fragment> fragmentRef;

    /**
     * Rationale state just before and just after a request; comparing the two detects a permanent
     * denial.
     */
    protected boolean rationaleBeforeRequest;
    protected boolean rationaleAfterRequest;

    public PermissionRequester(@Nullable Fragment fragment) {
        attachFragment(fragment);
    }

    public PermissionRequester(@Nullable BaseActivity baseActivity) {
        attachActivity(baseActivity);
    }

    public static boolean isPermissionGranted(@Nullable Context context, @Nullable String permission) {
        if (permission == null) {
            return false;
        }

        if (context == null) {
            return false;
        }

        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    protected void captureRationaleAfter() {
        rationaleAfterRequest = shouldShowRationale();
    }

    protected void captureRationaleBefore() {
        rationaleBeforeRequest = shouldShowRationale();
    }

    protected Context getContext() {
        if (usesActivity) {
            if (activityRef == null) return null;
            return activityRef.get();
        } else {
            if (fragmentRef == null || fragmentRef.get() == null) return null;
            // Null when the fragment has been collected; a fragment not attached to an activity
            // may also give null.
            return fragmentRef.get().getContext();
        }
    }

    protected abstract int getRequestCode();

    protected abstract String[] getPermissions();

    protected abstract String getPermission();

    protected boolean isPermanentlyDenied() {
        // For example, true before (after an earlier denial) and false after means the rationale
        // is no longer offered once this request is denied; false before, as on a first request,
        // never counts as permanent.
        return rationaleBeforeRequest && !rationaleAfterRequest;
    }

    public boolean isGranted() {
        return isPermissionGranted(getContext(), getPermission());
    }

    protected boolean isAllGranted(@NonNull int[] grantResults) {
        // Only the first result is checked; subclasses that ask for several permissions may
        // override this, as the camera and storage request does.
        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    protected abstract void onDenied();

    protected abstract void onPermanentlyDenied();

    protected abstract void onGranted();

    protected void onOtherRequestCode() {
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Captured before the request code check, so it also runs for results meant for other
        // requests.
        captureRationaleAfter();
        if (requestCode != getRequestCode()) {
            onOtherRequestCode();
            return;
        }

        // Checked first because isAllGranted reads grantResults[0] and would fail on an empty
        // array.
        if (grantResults.length == 0) {
            // Request was interrupted
            onDenied();
        } else if (!isAllGranted(grantResults)) {
            if (isPermanentlyDenied()) {
                onPermanentlyDenied();
            } else {
                onDenied();
            }
        } else {
            onGranted();
        }
    }

    public void requestPermissions() {
        // Must come before the request so the result handler has a before-state to compare
        // against.
        captureRationaleBefore();
        if (usesActivity) {
            activityRef.get().requestPermissions(getPermissions(), getRequestCode());
        } else {
            fragmentRef.get().requestPermissions(getPermissions(), getRequestCode());
        }
    }

    public void attachActivity(@Nullable BaseActivity baseActivity) {
        activityRef = new WeakReference<>(baseActivity);
        usesActivity = true;
    }

    /**
     * Replaces any activity set earlier, so every later call goes through the fragment.
     */
    public void attachFragment(@NonNull Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        usesActivity = false;
    }

    public boolean shouldShowRationale() {
        String permission = getPermission();
        if (permission == null) return false;
        return shouldShowRationaleFor(permission);
    }

    public boolean shouldShowRationaleFor(String permission) {
        if (usesActivity) {
            return activityRef.get().shouldShowRequestPermissionRationale(permission);
        } else {
            return fragmentRef.get().shouldShowRequestPermissionRationale(permission);
        }
    }
}
