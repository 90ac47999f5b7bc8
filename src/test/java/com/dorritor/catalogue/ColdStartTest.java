/*
 * Drives whole app starts against the local API server under Robolectric and checks what the
 * shopper ends up with: the four tabs, message dialogs, prompts, the progress overlay and the
 * requests the server saw. Each test gets a reset server and a new AppStart.Host, launches through
 * the host, then polls with waitUntil until a condition holds or WAIT runs out. The static helpers
 * tabs, launchToTabs, relaunchToTabs and dialog are reused by the other start tests, so a change
 * to their waiting rules changes those tests too. Requests are counted by substring match on the
 * server's request log, so one count covers every path that contains the operation.
 */
package com.dorritor.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.dialogs.ProgressDialog;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import localapi.LocalApiServer;

/** The start through the launcher and the local server. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

    /**
     * Upper bound in milliseconds for each poll. LaunchGatesTest uses it too, so raising it
     * lengthens every failing wait there as well.
     */
    static final long WAIT = 30000;
    private LocalApiServer server;
    private AppStart.Host host;

    @Before
    public void setUp() {
        server = LocalApiServer.start();
        // Reset follows start on every test, so each test's setStart and failNext overrides are
        // made after this point.
        server.reset();
        host = new AppStart.Host();
        host.platformLifecycle = true;
    }

    /** Tabs the top activity shows: 0 while the splash is up or another screen is in front. */
    static int tabs(Activity activity) {
        // The splash, the tutorial, the agreement screen and any pushed screen all count as zero.
        // A wait for 4 therefore holds only once a MainActivity is on top.
        if (!(activity instanceof MainActivity)) return 0;
        TabWidget widget = activity.findViewById(android.R.id.tabs);
        // Before the content view is set there is no tab widget, so this gives 0 instead of
        // failing.
        return widget == null ? 0 : widget.getTabCount();
    }

    /** Launches and waits for the four tabs with the server's timeline. */
    static MainActivity launchToTabs(AppStart.Host host) throws InterruptedException {
        host.launch();
        // Both conditions are checked together. The tab count alone does not show that the
        // timeline text from the server is in the description, and callers read the screen right
        // after this returns.
        host.waitUntil("tabs", () -> tabs(host.top()) == 4
                && AppStart.describe(host.top()).contains("Winter sale"), WAIT);
        // The cast cannot fail here, because tabs returns 4 only for a MainActivity.
        return (MainActivity) host.top();
    }

    /** A start as after a new process: the first activity finished, the sequence back to stage 0. */
    static MainActivity relaunchToTabs(AppStart.Host host) throws InterruptedException {
        // The old activity is finished and the looper idled before the reset, so its teardown runs
        // before the sequence starts over.
        host.top().finish();
        host.idleOnce();
        // Stage 0 makes the next launch go through the whole start again. Preferences written by
        // the first start stay, which is what makes the second start a NormalLaunch in
        // coldStartShowsTabsTwice.
        MainApplication.getInstance().getStartupSequence().reset();
        return launchToTabs(host);
    }

    /** The top message dialog showing on the activity, or null. */
    static DialogFragment dialog(Activity activity) {
        // Every string contains the empty string, so this matches any showing message dialog.
        return dialog(activity, "");
    }

    /** The top message dialog showing on the activity with that text, or null. */
    static DialogFragment dialog(Activity activity, String text) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        // The scan runs from the last fragment back, so the most recently added dialog wins when
        // several match.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            // The progress overlay is a DialogFragment too and is left out so it is never taken
            // for a message. The && order matters: text dereferences getDialog().getWindow(), so
            // it runs only once the dialog is known to exist and to be showing.
            if (f instanceof DialogFragment && !(f instanceof ProgressDialog) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing() && text((DialogFragment) f).contains(text)) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    static String text(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        // The walk starts at the decor view, so the title, the message and the button labels are
        // all collected.
        collect(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels are collected too. A newline follows each text,
        // so a searched string has to sit within a single view.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            // The walk is depth first in child order and visits every view in the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps a dialog button; the dialog handles the tap on the main looper. */
    void press(DialogFragment dialog, int button) throws InterruptedException {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling after the click lets the dialog's handler run before the caller checks
        // preferences or the next dialog.
        host.idleOnce();
    }

    private int requests(String operation) {
        int n = 0;
        // The leading slash keeps a match to the start of a path segment. For example,
        // requests("img/banner-") counts every banner image request, whatever its file name.
        for (String r : server.getRequests()) if (r.contains("/" + operation)) n++;
        return n;
    }

    /** Four tabs with the timeline on a first start and again on a second (a normal launch). */
    @Test
    public void coldStartShowsTabsTwice() throws Exception {
        launchToTabs(host);
        // The first launch with fresh preferences must be a FirstLaunch.
        assertEquals(StartupManager.LaunchType.FirstLaunch, MainApplication.getInstance().getStartupSequence().getLaunchType());
        relaunchToTabs(host);
        // After relaunchToTabs, the same application, whose preferences now carry the first
        // start's values, must report a NormalLaunch.
        assertEquals(StartupManager.LaunchType.NormalLaunch, MainApplication.getInstance().getStartupSequence().getLaunchType());
        // The second start's screen description must carry this label as well as the timeline text
        // that launchToTabs already waited for.
        assertTrue(AppStart.describe(host.top()).contains("Mitgliedschaft"));
    }

    /** A Start without a default tab URL builds the tabs on the first one. */
    @Test
    public void tabsWithoutDefaultTabUrl() throws Exception {
        // Start's default tab URL is set to null before launch. Building the tabs must still
        // succeed and select index 0.
        server.setStart("tab_default_url", null);
        MainActivity main = launchToTabs(host);
        assertEquals(0, main.getNavigator().getCurrentTabIndex());
    }

    /** An install with a legacy certificate registers its login hash and stores the hashes. */
    @Test
    public void versionUpLaunchRegistersInstall() throws Exception {
        // The old app had asked for location once: its answer is carried over, and no ask comes up.
        new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication(), AppPreferences.PreferenceFile.Old).edit()
                .putString("certificate_id", "1234567890123").putBoolean("gps_allowed_once", true).apply();
        // The old preference file is written before launch, so the start sees a legacy certificate
        // id on its very first run.
        Activity app = host.launch();
        host.waitUntil("tabs", () -> tabs(host.top()) == 4, WAIT);
        // Exactly one of each request is expected; a second would mean the install was registered
        // twice.
        assertEquals(1, requests("take_channel_uid"));
        assertEquals(1, requests("register_login_hash"));
        AppPreferences prefs = new AppPreferences(app);
        // The login hash and device hash land in the current preference file, not the old one
        // seeded above.
        assertFalse(prefs.getString("uqapp_login_hash", "").isEmpty());
        assertFalse(prefs.getDeviceHash().isEmpty());
        assertTrue(prefs.contains("channeluid") && prefs.contains("uqapp_user_secret"));
    }

    /** A failed Start shows the error dialog; after it is closed, the next resume retries to the tabs. */
    @Test
    public void failedStartRetriesOnResume() throws Exception {
        // Only the first Start request fails with status 500; later ones get the normal answer.
        server.failNext("get_start", 500);
        Activity main = host.launch();
        // Any message dialog counts, because the error text is not checked here.
        host.waitUntil("error dialog", () -> dialog(main) != null, WAIT);
        assertTrue(MainApplication.getInstance().getStartupSequence().hasFailed());
        // Fewer than four tabs shows the start stopped at the failure.
        assertTrue(tabs(main) < 4);
        press(dialog(main), DialogInterface.BUTTON_POSITIVE);
        // The resume is driven only after the dialog is closed with its positive button, which is
        // what the retry waits for.
        host.controllerOf(main).pause().resume();
        host.waitUntil("tabs after the retry", () -> tabs(main) == 4, WAIT);
        // Two requests are expected: the failed one and the retry.
        assertEquals(2, requests("get_start"));
    }

    /** Back in the foreground, Start is fetched again and a raised terms version shows the notice once. */
    @Test
    public void foregroundRefreshesStartAndTerms() throws Exception {
        MainActivity main = launchToTabs(host);
        // The launch already fetched Start, so the count is taken as a baseline.
        int starts = requests("get_start");
        // The activity is stopped before the server change, so the next foreground fetch is the
        // first to see the raised version.
        host.controllerOf(main).pause().stop();
        server.setStart("terms_of_service_version", "2");
        host.controllerOf(main).start().resume();
        host.waitUntil("terms notice", () -> dialog(main, "Nutzungsbedingungen wurden aktualisiert") != null, WAIT);
        // One more request, not two, shows that Start is fetched once per return to the
        // foreground.
        assertEquals(starts + 1, requests("get_start"));
        // The stored version follows the server's value, here 2, so the notice is not raised again
        // for the same version.
        assertEquals(2, new AppPreferences(main).getInt("terms_of_service_version", 0));
    }

    /** A normal launch whose Start has a higher terms version shows the notice. */
    @Test
    public void termsNoticeWhenVersionRises() throws Exception {
        launchToTabs(host);
        // The version is raised between the two starts, so only the relaunch's Start carries 3.
        server.setStart("terms_of_service_version", "3");
        MainActivity main = relaunchToTabs(host);
        host.waitUntil("terms notice", () -> dialog(main, "Nutzungsbedingungen wurden aktualisiert") != null, WAIT);
        assertEquals(3, new AppPreferences(main).getInt("terms_of_service_version", 0));
    }

    /** Back after more than an hour away, MainActivity restarts with the last queued link and starts again. */
    @Test
    public void forcedReloadRestartsWithPendingLink() throws Exception {
        MainActivity main = launchToTabs(host);
        host.controllerOf(main).pause().stop();
        // Moving the background timestamp back two hours (7,200,000 ms) puts the time away past
        // one hour without waiting.
        MainApplication.getInstance().onBackgroundTimestamp -= 2 * 60 * 60 * 1000L;
        // The link is queued while the activity is stopped; the restarted activity has to carry
        // it.
        MainApplication.getInstance().addPendingScheme(Uri.parse("app://tab2"));
        host.controllerOf(main).start().resume();
        // A different MainActivity instance on top means the old one was replaced rather than
        // resumed.
        host.waitUntil("restarted", () -> host.top() != main && host.top() instanceof MainActivity, WAIT);
        MainActivity restarted = (MainActivity) host.top();
        assertTrue(main.isFinishing());
        // The restart intent is marked with reload_content and holds the queued link as its data.
        assertTrue(restarted.getIntent().getBooleanExtra("reload_content", false));
        assertEquals(Uri.parse("app://tab2"), restarted.getIntent().getData());
        host.waitUntil("tabs after the reload", () -> tabs(restarted) == 4, WAIT);
    }

    /** On a normal launch a coupon newer than the stored one raises the review prompt, once. */
    @Test
    public void reviewPromptAfterNewerCoupon() throws Exception {
        MainActivity first = launchToTabs(host);
        // The review state is seeded as 2 with a stored coupon of 1, so the relaunch's coupon
        // counts as newer.
        new AppPreferences(first).edit().putInt("app_reviews_show", 2).putLong("app_reviews_available_coupon", 1).apply();
        MainActivity main = relaunchToTabs(host);
        host.waitUntil("review prompt", () -> dialog(main, "Bewertung") != null, WAIT);
        // Raising the prompt changes the value from 2 to 1.
        assertEquals(1, new AppPreferences(main).getInt("app_reviews_show", 0));
        press(dialog(main, "Bewertung"), DialogInterface.BUTTON_NEGATIVE);
        // The negative button then changes 1 to 3.
        assertEquals(3, new AppPreferences(main).getInt("app_reviews_show", 0));

        // Still due at the next start (left unanswered): the start flags it and shows it, once.
        new AppPreferences(main).edit().putInt("app_reviews_show", 1).apply();
        MainActivity again = relaunchToTabs(host);
        host.waitUntil("review prompt again", () -> dialog(again, "Bewertung") != null, WAIT);
        press(dialog(again, "Bewertung"), DialogInterface.BUTTON_NEGATIVE);
        // A pause and resume after the negative answer must not raise the prompt a second time in
        // the same start.
        host.controller(again).pause().resume();
        host.idleOnce();
        assertNull(dialog(again, "Bewertung"));
    }

    /** A first launch without an agreement page asks once for location; the answer lets the start go on. */
    @Test
    public void firstLaunchAsksForLocationOnce() throws Exception {
        // With the stored answer removed, the first launch has to ask.
        new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().remove("settings.gps_allow_once").apply();
        Activity main = host.launch();
        host.waitUntil("location ask", () -> dialog(main, "Ortung") != null, WAIT);
        press(dialog(main, "Ortung"), DialogInterface.BUTTON_POSITIVE);
        // The system's permission dialog: the shopper refuses.
        assertEquals(5000, org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestCode);
        // The grant array holds two denials, one per requested permission.
        main.onRequestPermissionsResult(5000, org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission()
                .requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED,
                android.content.pm.PackageManager.PERMISSION_DENIED});
        // Even after a refusal, the start must go on to the tabs.
        host.waitUntil("tabs", () -> tabs(host.top()) == 4, WAIT);
        relaunchToTabs(host);
        // The stored answer keeps the second start from asking again.
        assertNull(dialog(host.top(), "Ortung"));
    }

    /** The newest start-up dialog message is shown once; the next start shows none. */
    @Test
    public void startupDialogOncePerNewestId() throws Exception {
        // The first launch's dialogs are not checked; the message is awaited on the second start.
        launchToTabs(host);
        MainActivity second = relaunchToTabs(host);
        host.waitUntil("dialog message", () -> dialog(second, "open one hour longer") != null, WAIT);
        press(dialog(second, "open one hour longer"), DialogInterface.BUTTON_POSITIVE);
        // Pressing OK stores the id of the message shown, here 2.
        assertEquals(2, new AppPreferences(second).getInt("last_dialog_message_id", 0));
        MainActivity third = relaunchToTabs(host);
        // The third start gets half a second to raise the message. None may appear, because the
        // stored id already equals the newest.
        host.settle(third, 500);
        assertNull(dialog(third, "open one hour longer"));
    }

    /** A deleted account gets the error dialog only: no start request, no tabs. */
    @Test
    public void deletedAccountLocksApp() throws Exception {
        // The deleted flag is stored before launch, so the very first start is locked.
        new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).saveAccountDeleted(true);
        Activity main = host.launch();
        host.waitUntil("error dialog", () -> dialog(main, "Fehler aufgetreten") != null, WAIT);
        // The settle gives a start request time to go out if one would, so the zero count at the
        // end means something.
        host.settle(main, 1000);
        assertEquals(0, tabs(main));
        assertEquals(0, requests("get_start"));
    }

    /** The string table is loaded from the assets at start and labels the tabs. */
    @Test
    public void stringTableLabelsTabs() throws Exception {
        MainActivity main = launchToTabs(host);
        // The table value and the tab label must agree, which shows the tab was labelled from the
        // table.
        assertEquals("Neuigkeiten", new BaseBindingResources().get("tab_timeline"));
        assertTrue(AppStart.describe(main).contains("Neuigkeiten"));
    }

    /** A first launch prefetches the layouts' and include area's images from the server. */
    @Test
    public void firstLaunchPrefetchesImages() throws Exception {
        launchToTabs(host);
        // Both image kinds are matched by path prefix, because file names vary.
        host.waitUntil("include-area and coupon images", () -> requests("img/banner-") > 0
                && requests("img/barcode/coupon") > 0, WAIT);
        assertTrue(requests("get_include_area_layout") > 0);
        assertTrue(requests("read_topics") > 0);
        // Once every prefetch request has answered, the coupons go to the review state.
        host.waitUntil("review state", () -> new AppPreferences(host.top()).getInt("app_reviews_show", 0) != 0, WAIT);
    }

    /** The start sends screen views with Start's analytics key and triggers in-app messaging. */
    @Test
    public void analyticsScreenViews() throws Exception {
        // The count is taken before launch so events already recorded in the shared instance do
        // not count.
        int triggered = FirebaseInAppMessaging.getInstance().getTriggeredEvents().size();
        MainActivity main = launchToTabs(host);
        host.idleOnce();
        // In-app messaging waits until a start-up dialog message is closed.
        DialogFragment message = dialog(main, "open one hour longer");
        // The start-up message may or may not be up at this point. If it is, no event may have
        // been triggered yet, and closing it releases the messaging.
        if (message != null) {
            assertEquals(triggered, FirebaseInAppMessaging.getInstance().getTriggeredEvents().size());
            press(message, DialogInterface.BUTTON_POSITIVE);
        }
        host.waitUntil("in-app messaging", () -> FirebaseInAppMessaging.getInstance().getTriggeredEvents().size() > triggered, WAIT);
        // The first event after the baseline must be the start event.
        assertEquals("messaging_start", FirebaseInAppMessaging.getInstance().getTriggeredEvents().get(triggered));
        host.waitUntil("screen view", () -> MainApplication.getInstance().getDefaultTracker() != null
                && !MainApplication.getInstance().getDefaultTracker().getSentHits().isEmpty(), WAIT);
        // The tracker must be built with the key Start supplies.
        assertEquals("UA-00000000-1", MainApplication.getInstance().getDefaultTracker().getTrackingId());
    }

    /** The progress overlay stays up until every show has been hidden. */
    @Test
    public void progressOverlayCountsShows() throws Exception {
        MainActivity main = launchToTabs(host);
        MainApplication app = MainApplication.getInstance();
        // Two shows stack. The trace is count 2, then 1 after the first hide with the overlay
        // still up, then 0 and gone.
        app.showProgress();
        app.showProgress();
        host.idleOnce();
        assertNotNull(main.getNavigator().findDialogFragment(ProgressDialog.class));
        app.hideProgress();
        host.idleOnce();
        assertNotNull(main.getNavigator().findDialogFragment(ProgressDialog.class));
        app.hideProgress();
        // Dismissal is asynchronous, so the final check polls instead of idling once.
        host.waitUntil("overlay gone", () -> main.getNavigator().findDialogFragment(ProgressDialog.class) == null, WAIT);
    }

    /** One screen keeps the overlay: showing it on a second screen closes the first one's. */
    @Test
    public void progressOverlayMovesToTheSecondScreen() throws Exception {
        MainActivity main = launchToTabs(host);
        // This opens the message screen as a second activity on top of main.
        main.getNavigator().handleUri(Uri.parse("uniqloapp://message"));
        host.waitUntil("messages", () -> host.top() != main && host.top().isResumed(), WAIT);
        BaseActivity second = (BaseActivity) host.top();
        ProgressDialog.show(main.getNavigator());
        host.idleOnce();
        assertNotNull(main.getNavigator().findDialogFragment(ProgressDialog.class));
        // Showing the overlay on the second screen moves it there. Hiding it on the second screen
        // then leaves no overlay on main either.
        ProgressDialog.show(second.getNavigator());
        ProgressDialog.hide(second.getNavigator(), false);
        host.waitUntil("first overlay gone", () -> main.getNavigator().findDialogFragment(ProgressDialog.class) == null, 10000);
    }
}
