/*
 * Reports whether the device has a connected network, judged by ConnectivityManager's active
 * network.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /** True when the device has an active, connected network; false for a null context. */
    public static boolean isConnected(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which counts as not connected.
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null) also counts as not connected.
        return info != null && info.isConnected();
    }
}
