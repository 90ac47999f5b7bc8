/*
 * Runs the first-launch sequence in a limited activity: a tutorial web page, then an agreement
 * page when hasAgreement() is true, then the linkage page. "tutorial.shown", "agreement.shown" and
 * "login.shown" are stored in AppPreferences as each step is passed. Skipping, received as request
 * code 100, is the way forward, and skipTutorial picks the next step from the fragment on screen
 * and the stored flags. The next page waits on a background thread until StartupManager reports
 * completion. It is then shown on the main thread, with the menu disabled in between through
 * menuEnabled. Back is blocked on the tutorial and agreement pages, and on the linkage page when
 * hasAgreement() is true.
 */
package com.dorritor.ja.catalogue.components.limited_webview.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementFragment;
import com.dorritor.ja.catalogue.components.limited_webview.login.LinkageFragment;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.core.limited.BaseLimitedActivity;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

/**
 * Show tutorial screen on webview
 */
public class TutorialActivity extends BaseLimitedActivity {

    /**
     * Read by isMenuEnabled; cleared in skipTutorial and set again by the runnables posted to the
     * main looper.
     */
    private boolean menuEnabled = true;

    public static boolean isTutorialShown(@NonNull Context context) {
        AppPreferences prefs = new AppPreferences(context);
        return prefs.getBoolean("tutorial.shown", false);
    }

    private void skipTutorial() {

        GoogleAnalyticsTracker analyticsTracker = new GoogleAnalyticsTracker();
        analyticsTracker.trackTap("skip", "/tutorial/", false);

        // Linkage screen already shown: mark it, and the agreement page it followed, and close.
        final Fragment fragment = getNavigator().findFragmentById(R.id.mainContents);
        // When hasAgreement() is false, the agreement flag is left as it was; only the login flag
        // is always set here.
        if (fragment instanceof LinkageFragment) {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            if (hasAgreement()) {
                prefs.edit().putBoolean("agreement.shown", true).apply();
            }
            prefs.edit().putBoolean("login.shown", true).apply();
            finish();
            return;
        }

        final AppPreferences prefs = new AppPreferences(getApplicationContext());
        // Stored before any waiting, so the tutorial counts as shown even if the activity closes
        // while startup is still running.
        prefs.edit().putBoolean("tutorial.shown", true).apply();

        // The linkage case has returned above, so this is the tutorial page, cast for resetWebView
        // and showWebViewDelayed.
        final WebViewFragment webFragment = (WebViewFragment) getNavigator().findFragmentById(R.id.mainContents);

        // Waits until startup is complete, then shows the next screen
        Runnable showNextScreen = new Runnable() {
            public void run() {
                // Waits on the StartupManager class monitor, so it moves on only after a notify on
                // that same monitor. The loop checks isStartupComplete again after each wakeup,
                // and an interrupt only leads to another check.
                synchronized (StartupManager.class) {
                    while (!StartupManager.isStartupComplete()) {
                        try {
                            StartupManager.class.wait();
                        } catch (InterruptedException ex) {
                            // Deliberate no-op
                        }
                    }
                }

                Handler h;
                if (!hasAgreement()) {

                    // Login done?
                    if (prefs.getBoolean("login.shown", false)) {
                        // Login done, end subactivity
                        finish();
                        return;
                    }

                    // No agreement: show the linkage screen
                    h = new Handler(Looper.getMainLooper());
                    // The fragment change is posted to the main looper because this code runs on
                    // the thread started below.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // The web view is reset before the new fragment appears, and the menu
                            // is enabled only after that, so the skip item stays unavailable until
                            // the next page is in place.
                            webFragment.resetWebView();
                            getNavigator().showFragmentInCurrentTab(new LinkageFragment());
                            menuEnabled = true;
                            invalidateOptionsMenu();
                        }
                    });
                } else {
                    // Agreement: show the agreement screen
                    h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            webFragment.resetWebView();
                            getNavigator().showFragmentInCurrentTab(new AgreementFragment());
                            menuEnabled = true;
                            invalidateOptionsMenu();
                        }
                    });
                }
            }
        };

        // The same check as inside the runnable, made up front. For example, with no agreement and
        // "login.shown" already true, the activity closes at once and no thread is started.
        if (!hasAgreement() && prefs.getBoolean("login.shown", false)) {
            // Login done, end subactivity
            finish();
        } else {

            webFragment.showWebViewDelayed(true, Integer.MAX_VALUE);

            // Disallow opening menu until the next screen is shown
            menuEnabled = false;

            // Rebuilds the options menu so that isMenuEnabled now returns false.
            invalidateOptionsMenu();

            // A separate thread keeps the startup wait off the main thread.
            new Thread(showNextScreen).start();
        }
    }

    /**
     * Stores "tutorial.shown" and returns true when the cached "tutorial_url" is null or empty, so
     * callers can skip the launch. Cached start data must exist, because getCachedStart is
     * dereferenced.
     */
    public static boolean skipIfNoTutorialUrl(@NonNull Context context) {
        String url = MobileAppModel.getInstance().getCachedStart().get("tutorial_url");
        if (TextUtils.isEmpty(url)) {
            AppPreferences prefs = new AppPreferences(context);
            prefs.edit().putBoolean("tutorial.shown", true).apply();
            return true;
        }
        return false;
    }

    public static void launchForResult(@NonNull BaseActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        activity.startActivityForResult(intent, activity.getNavigator().getRequestCode(TutorialActivity.class));
    }

    @Override
    public void onBackPressed() {
        WebViewFragment fragment = (WebViewFragment) getNavigator().findFragmentById(R.id.mainContents);
        if (fragment instanceof TutorialFragment) return;
        if (fragment instanceof AgreementFragment) return;

        // Linkage screen reached through the agreement: no going back
        if (hasAgreement() && fragment instanceof LinkageFragment) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onResultReceived(int requestCode) {
        // Only 100, the one item isMenuItemAvailable allows, triggers the skip.
        if (requestCode == 100) {
            skipTutorial();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getNavigator().replaceFragmentInTab(R.id.mainContents, new TutorialFragment());
    }

    @Override
    protected boolean isMenuEnabled(int id) {
        // Returns the same flag for every id, so all items are disabled together during the
        // startup wait.
        return menuEnabled;
    }

    @Override
    protected boolean isMenuItemAvailable(int id) {

        // No menu item while the agreement screen is shown
        Fragment fragment = getNavigator().findFragmentById(R.id.mainContents);
        if (fragment instanceof AgreementFragment) {
            return false;
        }

        return id == 100;
    }
}
