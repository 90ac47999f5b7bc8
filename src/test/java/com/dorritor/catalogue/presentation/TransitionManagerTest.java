/*
 * Checks the in-app URI router from the main screen: setUp resets the local server, skips the
 * start-up dialog, launches to the tabs and empties the queue of started activities, so open() can
 * hand one link to the navigator and read back the activity it started. The tests cover which
 * activity each host starts, query parameters passed on as extras, links that start nothing,
 * pushes into the current tab, tab switches, and a tab link sent from a modal screen.
 */
package com.dorritor.catalogue.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.LinkEntryTest;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.components.search.store.StoreSearchActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponDetailsActivity;
import com.dorritor.ja.catalogue.components.axes.message.MessageActivity;
import com.dorritor.ja.catalogue.components.axes.message.MessageFragment;
import com.dorritor.ja.catalogue.components.check_in.CheckInActivity;
import com.dorritor.ja.catalogue.components.collection.FavoriteActivity;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.components.tabs.store.StoreActivity;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.shop.catalogue.components.search.items.ItemSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** The in-app URI router and its host table, from the main screen against the local server. */
@RunWith(RobolectricTestRunner.class)
public class TransitionManagerTest {

    private AppStart.Host host;
    private MainActivity main;
    private Application app;

    @Before
    public void setUp() throws Exception {
        LocalApiServer.start().reset();
        host = new AppStart.Host();
        app = RuntimeEnvironment.getApplication();
        LinkEntryTest.skipStartupDialog();
        main = LinkEntryTest.launchToTabs(host);
        // Emptying the queue means the next getNextStartedActivity returns only what the link
        // under test starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start-up started
        }
    }

    /**
     * Returns null when the link started no activity, as for pushes, tab switches and unknown
     * hosts.
     */
    private Intent open(String link) {
        main.getNavigator().handleUri(Uri.parse(link));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachHostOpensTheScreenItNames() {
        // Each row holds a link path after the scheme and the activity class it must start; the
        // web row encodes its URL so the whole address stays one query value.
        Object[][] table = {
                {"web?url=" + Uri.encode("http://127.0.0.1:18380/web/help"), WebViewContainerActivity.class},
                {"message", MessageActivity.class},
                {"storelocator", StoreSearchActivity.class},
                {"store", StoreActivity.class},
                {"itemsearch?q=shirt", ItemSearchActivity.class},
                {"favorite_tab?menu=1", FavoriteActivity.class},
                {"checkin", CheckInActivity.class},
                {"coupons?type=ec", CouponActivity.class},
                {"coupon_details?member_coupon_id=1", CouponDetailsActivity.class},
        };
        for (Object[] row : table) {
            Intent started = open("uniqloapp://" + row[0]);
            assertEquals(String.valueOf(row[0]), ((Class<?>) row[1]).getName(),
                    started == null ? null : started.getComponent().getClassName());
            // query parameters reach the screen as "scheme:<name>"
            Uri uri = Uri.parse("uniqloapp://" + row[0]);
            // Every query parameter of the link must arrive as an extra named scheme: plus its
            // name, e.g. q=shirt gives the extra scheme:q with value shirt.
            for (String name : uri.getQueryParameterNames()) {
                assertEquals(uri.getQueryParameter(name), started.getStringExtra("scheme:" + name));
            }
        }
    }

    @Test
    public void unknownOrMissingHostOpensNothingButExtraAppSchemesGoOut() {
        // An unknown host, an empty host and a single-slash link, which has no host, all start
        // nothing.
        assertNull(open("uniqloapp://no_such_screen?transition=push"));
        assertNull(open("uniqloapp://"));
        assertNull(open("uniqloapp:/message"));
        // Start extra_app_schema lists "market:": an unknown host with that prefix is handed to the system
        Intent out = open("market://details?id=com.example");
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("market://details?id=com.example", out.getDataString());
        // The main screen is still on a tab after these links.
        assertTrue(main.getNavigator().getCurrentTabIndex() >= 0);
    }

    @Test
    public void pushShowsTheHostsFragmentInTheCurrentTab() throws Exception {
        // A push shows a fragment in the tab instead of starting an activity;
        // on_destroy=update_collection_item must leave one pending refresh action on the main
        // screen.
        assertNull(open("uniqloapp://message?transition=push&on_destroy=update_collection_item&type=all"));
        host.waitUntil("pushed fragment",
                () -> main.getNavigator().getCurrentActivityFragment() instanceof MessageFragment, 10000);
        assertEquals("all", main.getNavigator().getCurrentActivityFragment().getArguments()
                .getString("scheme:type"));
        // The pending action is taken once: the first pop finds it and the second does not.
        assertTrue(WebSchemeHandler.popPendingAction(main, WebSchemeHandler.PENDING_ACTION_REFRESH_ITEM_SUMMARY));
        assertFalse(WebSchemeHandler.popPendingAction(main, WebSchemeHandler.PENDING_ACTION_REFRESH_ITEM_SUMMARY));
    }

    @Test
    public void tabTransitionSelectsTheTabAndPageOfTheHost() throws Exception {
        // Start: tab2_menu1_url is app://coupons
        assertNull(open("uniqloapp://coupons?transition=tab"));
        host.waitUntil("second tab", () -> main.getNavigator().getCurrentTabIndex() == 1, 10000);
        // Start: tab1_menu1_url is app://message, the first page of the timeline tab
        assertNull(open("uniqloapp://message?transition=tab"));
        host.waitUntil("first tab", () -> main.getNavigator().getCurrentTabIndex() == 0, 10000);
        assertEquals(0, main.getNavigator().getPageIndexForTab(0));
    }

    @Test
    public void tabLinkInAModalClosesItAndSwitchesTheTabUnderneath() throws Exception {
        main.getNavigator().handleUri(Uri.parse("uniqloapp://message"));
        host.waitUntil("messages", () -> host.top() instanceof MessageActivity, 10000);
        BaseActivity modal = (BaseActivity) host.top();
        // tab2 from a modal finishes it with result code 100; the tab under it switches only once
        // the main screen resumes, so the controller runs pause, resume and postResume.
        modal.getNavigator().handleUri(Uri.parse("uniqloapp://tab2"));
        assertTrue(modal.isFinishing());
        assertEquals(100, shadowOf(modal).getResultCode());
        host.controller(main).pause().resume().postResume();
        host.waitUntil("second tab", () -> main.getNavigator().getCurrentTabIndex() == 1, 10000);
        Activity top = host.top();
        assertTrue(top instanceof MainActivity);
    }
}
