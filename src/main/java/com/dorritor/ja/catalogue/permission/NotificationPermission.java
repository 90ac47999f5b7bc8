/*
 * Requests the notification-posting permission, which the annotation limits to API level 33 and
 * above. The base class's denied, permanently denied and granted results are forwarded to one
 * NotificationPermissionListener. Grant checks come from the base class, which looks at
 * POST_NOTIFICATIONS alone.
 */
package com.dorritor.ja.catalogue.permission;

import android.Manifest;

import androidx.annotation.RequiresApi;

import com.dorritor.catalogue.BaseActivity;

@RequiresApi(api = 33)
public class NotificationPermission extends PermissionRequester {
    private static final String[] NOTIFICATION_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS };

    private NotificationPermissionListener listener;

    public NotificationPermission(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected int getRequestCode() {
        // Results arriving with any other code go to the base onOtherRequestCode, which does
        // nothing.
        return 5004;
    }

    @Override
    protected String[] getPermissions() {
        return NOTIFICATION_PERMISSIONS;
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.POST_NOTIFICATIONS;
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

    @Override
    public void requestPermissions() {
        // Adds nothing to the base request, which captures the rationale state and then asks
        // through the attached activity or fragment.
        super.requestPermissions();
    }

    public interface NotificationPermissionListener {
        void onPermanentlyDenied();
        void onDenied();
        void onGranted();
    }

    public void setListener(NotificationPermissionListener listener) {
        this.listener = listener;
    }
}
