/*
 * Wraps the FirebaseAnalytics instance for the application context and builds the two event shapes
 * the app sends. logSelection sends a screen view whose name is prefixed with the app path and
 * carries a page group, and logCustomEvent sends an event carrying an action and a label.
 * sendEvent is package-private, so other lifecycle classes can post bundles they build themselves.
 */
package com.dorritor.catalogue.lifecycle;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainApplication;

public class FirebaseTracker {
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * MainApplication must already be initialised when any tracker is constructed, since its
     * context is read here.
     */
    public FirebaseTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance().getApplicationContext());
    }

    void sendEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Logs a screen view event.
     *
     * @param screenName appended to the app path
     * @param pageGroup the page group
     */
    public void logSelection(String screenName, String pageGroup) {
        Bundle bundle = new Bundle();
        // The screen name is concatenated directly, so "home" becomes Constants.appPath followed
        // by "home", with no separator added here.
        bundle.putString(Constants.screenNameKey, Constants.appPath + screenName);
        bundle.putString(Constants.pageGroupKey, pageGroup);

        sendEvent(Constants.screenViewEvent, bundle);
    }

    public void logCustomEvent(String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.uaEventAction, action);
        bundle.putString(Constants.uaEventLabel, label);

        sendEvent(Constants.uaEvent, bundle);
    }

    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
