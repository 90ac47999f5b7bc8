/*
 * Requests camera and external-storage write permission together and reports the outcome to one
 * CameraStorageListener. The base PermissionRequester drives the request and handles the result.
 * This class asks only for what is still missing, and counts a request as granted only when every
 * returned result is granted. It treats the pair as held only when both permissions are granted.
 */
package com.dorritor.ja.catalogue.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.BaseFragment;

public class CameraStoragePermission extends PermissionRequester {
    private static final int REQUEST_CODE = 5004;

    private CameraStorageListener listener;

    public CameraStoragePermission(BaseFragment baseFragment) {
        super(baseFragment);
    }

    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    protected String[] getPermissions() {
        // Asks just for the missing ones: without camera it asks for camera, plus storage if that
        // is missing too; with camera held it asks for storage alone, even when storage is already
        // granted.
        if (!hasCameraPermission()) {
            if (!hasStoragePermission()) {
                return new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            }
            return new String[] { Manifest.permission.CAMERA };
        } else {
            return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
    }

    @Override
    protected String getPermission() {
        // The permission used for rationale checks: camera until it is held, then storage.
        if (hasCameraPermission()) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.CAMERA;
        }
    }

    @Override
    public boolean isGranted() {
        return hasCameraPermission() && hasStoragePermission();
    }

    @Override
    protected boolean isAllGranted(@NonNull int[] grantResults) {
        // Unlike the base check of only the first entry, every result must be granted, so results
        // [granted, denied] count as denied.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDenied() {
        if (listener != null) {
            listener.onDenied();
        }
    }

    @Override
    protected void onPermanentlyDenied() {
        if (listener != null) {
            listener.onPermanentlyDenied();
        }
    }

    @Override
    protected void onGranted() {
        if (listener != null) {
            listener.onGranted();
        }
    }

    public boolean hasCameraPermission() {
        return isPermissionGranted(getContext(), Manifest.permission.CAMERA);
    }

    public boolean hasStoragePermission() {
        return isPermissionGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public interface CameraStorageListener {
        void onGranted();
        void onDenied();
        void onPermanentlyDenied();
    }

    public void setListener(CameraStorageListener listener) {
        this.listener = listener;
    }
}
