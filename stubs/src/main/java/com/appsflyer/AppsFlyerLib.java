package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Stand-in for the attribution SDK. The real SDK (af-android-sdk) answers a conversion listener
 * only with data from its attribution server, once started with a developer key; neither is
 * available here, and under Robolectric it never calls the listener back. This stand-in reports
 * what the SDK reports when no attribution can be had: on the main looper, the registered listener
 * learns that no conversion data and no attribution were found (onConversionDataFail, then
 * onAttributionFailure). A listener unregistered before then is not called.
 */
public class AppsFlyerLib {
    /** The message given to the listener's failure callbacks. */
    public static final String NO_ATTRIBUTION = "no attribution found: no attribution server is available";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AppsFlyerConversionListener mListener;

    private AppsFlyerLib() {
    }

    @NonNull
    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Replaces the registered listener; it is told on the main looper that no attribution was found. */
    public synchronized void registerConversionListener(@NonNull Context context, @NonNull final AppsFlyerConversionListener listener) {
        mListener = listener;
        mMainHandler.post(() -> {
            if (isRegistered(listener)) {
                listener.onConversionDataFail(NO_ATTRIBUTION);
            }
            if (isRegistered(listener)) {
                listener.onAttributionFailure(NO_ATTRIBUTION);
            }
        });
    }

    public synchronized void unregisterConversionListener() {
        mListener = null;
    }

    private synchronized boolean isRegistered(AppsFlyerConversionListener listener) {
        return mListener == listener;
    }
}
