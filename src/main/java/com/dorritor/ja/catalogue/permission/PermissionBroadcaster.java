/*
 * Application-wide singleton that passes a bare permission-changed signal to registered listeners;
 * LocationPermission fires it on a granted result.
 */
package com.dorritor.ja.catalogue.permission;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class PermissionBroadcaster {
    private List<PermissionChangeListener> listeners = new ArrayList<>();

    private PermissionBroadcaster() {
    }

    @NonNull
    public static PermissionBroadcaster getInstance() {
        return MainApplication.getInstance().getSingleton(PermissionBroadcaster.class);
    }

    public void notifyListeners() {
        // Listeners are called in registration order, and a listener added twice is called twice.
        for (PermissionChangeListener listener : listeners) {
            listener.onPermissionChanged();
        }
    }

    public void addListener(PermissionChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PermissionChangeListener listener) {
        // Removes only the first matching entry.
        listeners.remove(listener);
    }

    public interface PermissionChangeListener {
        void onPermissionChanged();
    }
}
