/*
 * Runs the coupon flows end to end through Robolectric and the local server. openCoupons starts
 * the app from a link and waits for the store list of four coupons; the tests then tap rows and
 * dialog buttons, move between screens with back(), and check views, toasts and the server's
 * record of used coupons. setUp resets the server and marks the login screen and start-up message
 * as seen, so no prompt covers the list. The view helpers walk the decor view tree with collect,
 * and list() tells the two segment lists apart by the adapter's mode, which is the segment index
 * plus one.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.databinding.CouponItemBinding;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import localapi.LocalApiServer;

/** The coupon link, the list, details, use at the till and the resend of a failed use. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

    /**
     * The limit given to every waitUntil in this class.
     */
    private static final long WAIT = 20000;
    /**
     * Gives the app's strings, both as fields such as coupon_confirm_to_use_coupon and by name
     * through get.
     */
    private final BaseBindingResources res = new BaseBindingResources();
    private LocalApiServer server;
    private AppStart.Host host;

    @Before
    public void setUp() {
        server = LocalApiServer.start();
        server.reset();
        host = new AppStart.Host();
        // the member has been through the login screen and seen the start-up message before
        new AppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("login.shown", true)
                .putInt("last_dialog_message_id", Integer.MAX_VALUE).apply();
    }

    /** The link opens the list with the server's coupons in their segments; a tap opens details. */
    @Test
    public void linkListsCouponsBySegmentAndOpensDetails() throws Exception {
        // The ec type opens on segment 1, the online list, with its two coupons in server order.
        CouponActivity list = openCoupons("uniqloapp://coupons?type=ec");
        assertTrue(list(list, 1).isShown());
        assertEquals(List.of("Free shipping", "15% off socks"), names(list(list, 1)));
        tap(row(list(list, 1), "Free shipping").secondaryButton);
        host.waitUntil("details", () -> host.top() instanceof CouponDetailsActivity, WAIT);
        Activity details = host.top();
        host.waitUntil("details text", () -> find(details, "Free shipping") != null, WAIT);
        assertNull(find(details, res.coupon_confirm_to_use_coupon)); // online coupons are not used here
        back(details, list);
        tap(list.findViewById(R.id.leftSegment));
        host.waitUntil("store segment", () -> list(list, 0).isShown(), WAIT);
        // Segment 0 is the store list with four coupons; 15% off socks is in both segments.
        assertEquals(List.of("Welcome: 10 EUR off", "10% off in store", "5 EUR off knitwear", "15% off socks"),
                names(list(list, 0)));
    }

    /** Pick a store coupon, confirm, use it at the till: the server keeps it used. */
    @Test
    public void pickedCouponIsUsedAtTheTill() throws Exception {
        CouponActivity list = openCoupons("uniqloapp://coupons");
        // A tap on the row picks the coupon, and its button then shows the selected text.
        tap(row(list(list, 0), "10% off in store").getRoot());
        assertEquals(res.get("coupon_selected"), row(list(list, 0), "10% off in store").actionButton.getText().toString());
        // a non-combinable coupon is blocked now: its button says why
        CouponItemBinding blocked = row(list(list, 0), "5 EUR off knitwear");
        // The blocked button stays clickable so that a tap can show the toast giving the reason.
        assertTrue(blocked.actionButton.isClickable());
        tap(blocked.actionButton);
        assertTrue(toasted(res.coupon_not_selectable));
        useAtTill(list, "10% off in store");
        // The server records coupon C1001 as used in store.
        assertEquals("store", server.getUsedCoupons().get("C1001"));
        assertTrue(toasted(res.coupon_alert_after_use_each));
        back(host.top(), list);
        host.waitUntil("row shows used", () -> res.get("coupon_used").contentEquals(
                row(list(list, 0), "10% off in store").actionButton.getText()), WAIT);
        // nothing is selected any more, so nothing is offered for use
        assertNull(find(list, res.coupon_confirm_to_use_selected_coupons));
        // the used coupon's row does not pick it again
        tap(row(list(list, 0), "10% off in store").getRoot());
        // A used coupon is not picked by a tap, so no confirm dialog appears.
        assertNull(find(list, res.coupon_confirm_to_use_selected_coupons));
    }

    /** "Use" on a store coupon's details ticks it in the list and offers the use of the selection. */
    @Test
    public void useFromDetailsSelectsItInTheList() throws Exception {
        CouponActivity list = openCoupons("uniqloapp://coupons");
        tap(row(list(list, 0), "10% off in store").secondaryButton);
        host.waitUntil("details", () -> host.top() instanceof CouponDetailsActivity, WAIT);
        Activity details = host.top();
        host.waitUntil("use dialog", () -> find(details, res.coupon_confirm_to_use_coupon) != null, WAIT);
        // The last shown button in the modeless dialog holder is taken as the confirming one.
        tap(lastButton(details));
        back(details, list);
        host.waitUntil("selected with dialog", () -> res.get("coupon_selected").contentEquals(
                row(list(list, 0), "10% off in store").actionButton.getText())
                && find(list, res.coupon_confirm_to_use_selected_coupons) != null, WAIT);
        tap(lastButton(list));
        host.waitUntil("barcode", () -> host.top() instanceof CouponBarcodeActivity, WAIT);
        // The barcode screen receives the selection as a scheme extra, here only MC1001.
        assertEquals("MC1001", host.top().getIntent().getStringExtra("scheme:member_coupon_id_list"));
    }

    /** A use the server did not take is kept, and the next start of the app sends it again. */
    @Test
    public void failedUseIsResentOnNextStart() throws Exception {
        CouponActivity list = openCoupons("uniqloapp://coupons");
        tap(row(list(list, 0), "10% off in store").getRoot());
        // Only the next use_coupon call fails, so the resend on the next start can succeed.
        server.failNext("use_coupon", 500);
        useAtTill(list, "10% off in store");
        // The failed use is kept as a transaction while the server records nothing used.
        host.waitUntil("failed use kept", () -> CouponDataRO.findFailedTransactions().size() == 1, WAIT);
        assertTrue(server.getUsedCoupons().isEmpty());
        // a start as after a new process
        while (host.top() != null) host.top().finish();
        // Every screen is finished and idled and the start-up sequence reset, so the launch runs
        // the start-up steps again as a new process would.
        host.idleOnce();
        MainApplication.getInstance().getStartupSequence().reset();
        host.launch();
        // The resend shows as C1001 used in store, and the kept failure must be removed after it.
        host.waitUntil("resent", () -> "store".equals(server.getUsedCoupons().get("C1001")), WAIT);
        host.waitUntil("failed use cleared", () -> CouponDataRO.findFailedTransactions().isEmpty(), WAIT);
    }

    /** The list's view made again, as on a return from the back stack, keeps one tab a segment. */
    @Test
    public void listViewMadeAgainKeepsTwoSegments() throws Exception {
        CouponActivity list = openCoupons("app://coupons");
        // Detach and attach make the fragment's view again; the new tab widget must hold two tabs,
        // not tabs added on top of the old ones.
        CouponFragment coupons = RequiredLinkageTest.find(list.getSupportFragmentManager(), CouponFragment.class);
        FragmentManager fm = coupons.getParentFragmentManager();
        fm.beginTransaction().detach(coupons).commitNow();
        fm.beginTransaction().attach(coupons).commitNow();
        host.idleOnce();
        assertEquals(2, ((TabWidget) coupons.getView().findViewById(android.R.id.tabs)).getTabCount());
        // The store list is filled again with its four coupons.
        assertEquals(4, list(list, 0).getCount());
    }

    /** A failed welcome post does not stop the list from being read again. */
    @Test
    public void failedWelcomePostStillReadsCoupons() throws Exception {
        CouponActivity list = openCoupons("app://coupons");
        // With the welcome flag false and the next post_welcome failing with 500, the resume must
        // still read the coupons.
        new AppPreferences(list).saveWelcomeCouponFlag(false);
        server.failNext("post_welcome", 500);
        // Counts reads before the resume, so the wait needs a new one.
        int reads = couponReads();
        // back on the list, it is read again
        host.controller(list).pause();
        host.controller(list).resume();
        host.waitUntil("coupons read again", () -> couponReads() > reads, WAIT);
        // Request log entries end with their status, so the failed post shows as an entry ending
        // in -> 500.
        assertTrue(server.getRequests().toString(), server.getRequests().stream()
                .anyMatch(r -> r.contains("/post_welcome") && r.endsWith("-> 500")));
    }

    // ---- steps ----

    /** Starts the app from the coupon link and waits for the list. */
    private CouponActivity openCoupons(String link) throws Exception {
        // Opens the link through the host, then waits for the coupon screen and its store list of
        // four coupons, which every test here expects.
        host.open(Uri.parse(link));
        host.waitUntil("coupon screen", () -> host.top() instanceof CouponActivity, WAIT);
        CouponActivity list = (CouponActivity) host.top();
        host.waitUntil("coupons", () -> list(list, 0) != null && list(list, 0).getCount() == 4, WAIT);
        return list;
    }

    /** Confirms the selection, then uses the coupon's card on the barcode screen. */
    private void useAtTill(CouponActivity list, String name) throws Exception {
        // Each step waits for its screen or dialog, since the flow spans looper passes: confirm
        // the selection, reach the barcode screen, find the card, tap use, confirm the manual use,
        // then wait for the card to leave.
        host.waitUntil("confirm dialog", () -> find(list, res.coupon_confirm_to_use_selected_coupons) != null, WAIT);
        tap(lastButton(list));
        host.waitUntil("barcode", () -> host.top() instanceof CouponBarcodeActivity, WAIT);
        Activity barcode = host.top();
        host.waitUntil("card", () -> find(barcode, name) != null, WAIT);
        tap(barcode.findViewById(R.id.useButton));
        host.waitUntil("use dialog", () -> find(barcode, res.coupon_confirm_to_use_manually) != null, WAIT);
        tap(lastButton(barcode));
        host.waitUntil("card gone", () -> find(barcode, name) == null, WAIT);
    }

    /** Closes the top screen as the back key does: its result reaches the screen below, which resumes. */
    private void back(Activity top, Activity below) throws Exception {
        // Finishes the top screen, then pauses the screen below, hands it the result code and
        // intent, and resumes it, so the result arrives before the resume as on a device.
        top.finish();
        host.controller(below).pause();
        shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        host.controller(below).resume();
        host.idleOnce();
    }

    private void tap(View view) throws Exception {
        // Fails at once on a missing view, then idles so the click's effects run before the next
        // check.
        assertNotNull(view);
        view.performClick();
        host.idleOnce();
    }

    private int couponReads() {
        int n = 0;
        // Counts the get_coupons requests in the server's log.
        for (String r : server.getRequests()) if (r.contains("/get_coupons")) n++;
        return n;
    }

    // ---- views ----

    private static ListView list(Activity a, int segment) {
        List<View> lists = new ArrayList<>();
        collect(a.getWindow().getDecorView(), v -> v instanceof ListView && v.getId() == R.id.couponList, lists);
        for (View v : lists) {
            // The adapter mode is the segment plus one, e.g. segment 0 is mode 1; null when
            // neither list is in the tree yet.
            if (((CouponListAdapter) ((ListView) v).getAdapter()).getMode() == segment + 1) return (ListView) v;
        }
        return null;
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Reads names from the adapter's items, so rows off screen count too.
            names.add(((CouponItem) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The row of the named coupon as shown, scrolled into view if need be. */
    private static CouponItemBinding row(ListView lv, String name) {
        // Looks first among the rows on screen by their binding tag; otherwise builds a new row
        // from the adapter at the name's index, not attached to the list.
        for (int i = 0; i < lv.getChildCount(); i++) {
            Object tag = lv.getChildAt(i).getTag();
            if (tag instanceof CouponItemBinding && name.contentEquals(((CouponItemBinding) tag).couponTitle.getText())) {
                return (CouponItemBinding) tag;
            }
        }
        return (CouponItemBinding) lv.getAdapter().getView(names(lv).indexOf(name), null, lv).getTag();
    }

    /** True once a toast (a dialog, see ToastHelper) with that text has been shown. */
    private static boolean toasted(String text) {
        // Looks through every dialog the shadow recorded as shown, not only the current one, so a
        // toast already closed still counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            List<View> found = new ArrayList<>();
            collect(d.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), found);
            if (!found.isEmpty()) return true;
        }
        return false;
    }

    private static Button lastButton(Activity a) {
        List<View> buttons = new ArrayList<>();
        // Only shown buttons under modelessDialogHolder count; the last in tree order is taken, or
        // null when there are none.
        collect(a.findViewById(R.id.modelessDialogHolder), v -> v instanceof Button && v.isShown(), buttons);
        return buttons.isEmpty() ? null : (Button) buttons.get(buttons.size() - 1);
    }

    private static View find(Activity a, String text) {
        List<View> found = new ArrayList<>();
        // Only shown TextViews with exactly this text count; the first in tree order is returned.
        collect(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText()), found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, java.util.function.Predicate<View> p, List<View> out) {
        // A null root, as when findViewById finds no holder, collects nothing.
        if (v == null) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            // Pre-order walk: a parent is tested before its children, so results come in tree
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
        }
    }
}
