/*
 * Reports screen views and events for one fragment to Google Analytics and, for some calls, to
 * Firebase. The fragment's menu resource id is read as a bit set. Bit value 1 lets the screen name
 * become the tracking id, and bit value 2 adds a hashed member id to screen views. The shown,
 * resumed and hidden hooks and an emptied child back stack all lead to trackCurrentScreen. It
 * sends a Firebase screen event from the fragment's extras when present, then a GA screen view.
 * The event helpers return this, so calls can be chained.
 */
package com.dorritor.catalogue.lifecycle;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.Hashing;
import com.dorritor.ja.catalogue.features.screens.TrackedFragment;

public class GoogleAnalyticsTracker {
    private BackStackListener backStackListener;
    private FirebaseTracker firebaseTracker;

    /**
     * Resolved lazily on the first getTracker call and kept afterwards, even when it stays null.
     */
    private String trackingId;
    private final BaseFragment screen;
    /**
     * Taken from the fragment's menu resource id and tested bitwise; it stays zero when built
     * without a screen.
     */
    private int flags;

    /**
     * With no screen, every lifecycle hook returns early and firebaseTracker stays null, so
     * sendEvent with firebase true needs the screen constructor.
     */
    public GoogleAnalyticsTracker() {
        screen = null;
    }

    public GoogleAnalyticsTracker(@NonNull BaseFragment screen) {
        this.screen = screen;
        this.flags = screen.getMenuResId();

        firebaseTracker = new FirebaseTracker();
    }

    private String getEnvironmentName() {
        return "production";
    }

    /**
     * Example: flags 3 with screen name "Home" sets trackingId to "Home"; flags 2 leaves it null,
     * so a required lookup returns null and only non-required events go out. The shared default
     * tracker's screen name is overwritten on every call, so it holds whatever the last caller
     * set.
     */
    private Tracker getTracker(boolean required) {
        if (trackingId == null && this.screen != null && ((flags & 1) > 0)) {
            trackingId = this.screen.getScreenName();
        }

        if (required && TextUtils.isEmpty(trackingId)) {
            return null;
        }

        Tracker tracker = MainApplication.getInstance()
                .getDefaultTracker();
        if (tracker == null) {
            return null;
        }
        tracker.setScreenName(trackingId);

        return tracker;
    }

    private void log(String message) {
        // Intentionally does nothing.
    }

    private void logFirebaseScreen() {
        // Sends the screen's extras bundle unchanged as the screen-view event; trackCurrentScreen
        // checks it is non-null first.
        firebaseTracker.sendEvent(Constants.screenViewEvent, screen.getExtras());
    }

    private void trackCurrentScreen() {
        if (screen.getExtras() != null) {
            logFirebaseScreen();
        }
        sendScreenView();
    }

    public void onScreenShown() {
        if (this.screen == null) {
            return;
        }

        trackCurrentScreen();
    }

    /**
     * Tracks the screen again whenever the child back stack becomes empty.
     */
    public void registerBackStackListener() {
        if (this.screen == null) {
            return;
        }
        this.backStackListener = new BackStackListener(this.screen.getChildFragmentManager());
    }

    public void onFragmentResumed() {
        if (this.screen == null) {
            return;
        }

        // Only screens that opt in through TrackedFragment are tracked on resume.
        if (this.screen instanceof TrackedFragment &&
                ((TrackedFragment) this.screen).isTrackedOnResume()) {
            trackCurrentScreen();
        }
    }

    public void onFragmentHidden() {
        // Screens tracked on resume are skipped here, so they are not tracked by both
        // onFragmentResumed and this hook.
        if (this.screen == null
                || (this.screen instanceof TrackedFragment &&
                        ((TrackedFragment) this.screen).isTrackedOnResume())) {
            return;
        }

        // Only track when no child fragment is on the back stack.
        if (this.screen.getChildFragmentManager().getBackStackEntryCount() != 0) {
            return;
        }

        trackCurrentScreen();
    }

    public void unregisterBackStackListener() {
        if (this.backStackListener != null) {
            this.backStackListener.unregister();
        }
    }

    /**
     * Firebase forwarding happens first and does not depend on a GA tracker being available. The
     * GA hit goes out even with an empty tracking id, because getTracker is asked with required
     * set to false.
     */
    public GoogleAnalyticsTracker sendEvent(
            String category,
            String action,
            String label,
            boolean firebase) {

        if (firebase) {
            firebaseTracker.logCustomEvent(action, label);
        }

        Tracker tracker = getTracker(false);
        if (tracker == null) {
            return this;
        }

        // Custom dimension 4 always carries the fixed environment name.
        String index4 = getEnvironmentName();
        HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder();
        hit.setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(4, index4);
        tracker.send(hit.build());

        log("category: " + category + "\n"
                + "action: " + action + "\n"
                + "label :" + label + "\n"
                + "index4: " + index4);
        return this;
    }
    public GoogleAnalyticsTracker trackAppStart(String action, String label) {
        return sendEvent("app start", action, label, false);
    }

    public GoogleAnalyticsTracker trackImpression(String action, String label) {
        return sendEvent(
                "impression",
                action,
                label,
                false);
    }
    public GoogleAnalyticsTracker trackTap(String action, String label, boolean firebase) {
        return sendEvent("tap", action, label, firebase);
    }


    public GoogleAnalyticsTracker sendScreenView() {
        Tracker tracker = getTracker(true);
        if (tracker == null) {
            return this;
        }

        Context context = MainApplication.getInstance().getApplicationContext();

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        String index1 = "";
        // Example: flags 2 or 3 add dimension 1 holding the SHA-256 of the member id as text; with
        // flags 1 the dimension is left out and the logged index1 stays empty.
        if (((flags & 2) > 0)) {
            index1 = Hashing.sha256(String.valueOf(new AppPreferences(context).getMemberId()));
            builder.setCustomDimension(1, index1);
        }

        String index4 = getEnvironmentName();
        builder.setCustomDimension(4, index4);
        tracker.send(builder.build());

        log("screenname: " + trackingId + "\n"
                + "index1: " + index1 + "\n"
                + "index4: " + index4);
        return this;
    }

    /**
     * Registers itself on construction, so creating one is enough to start listening, and
     * unregister removes only this instance. An emptied child back stack triggers the same
     * tracking as a screen being shown.
     */
    private class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        private final FragmentManager fragmentManager;

        BackStackListener(FragmentManager fragmentManager) {
            fragmentManager.addOnBackStackChangedListener(this);

            this.fragmentManager = fragmentManager;
        }

        void unregister() {
            this.fragmentManager.removeOnBackStackChangedListener(this);
        }

        @Override
        public void onBackStackChanged() {
            if (this.fragmentManager.getBackStackEntryCount() == 0) {
                trackCurrentScreen();
            }
        }
    }
}
