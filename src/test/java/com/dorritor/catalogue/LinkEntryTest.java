/*
 * Checks how links in the app's custom scheme reach their screens: opened into a cold start,
 * opened while MainActivity is up, and handed to the navigator directly. setUp resets the local
 * server, makes a host with default settings and marks the start-up dialog as seen, so no message
 * dialog holds a link back. The launchToTabs here waits only for a current tab index, not for four
 * tabs and timeline text as ColdStartTest's does. MainToolbarTest reuses both static helpers.
 */
package com.dorritor.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.net.Uri;

import com.dorritor.catalogue.components.search.store.StoreSearchActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** An app link from outside, on a cold start and while the app is up. */
@RunWith(RobolectricTestRunner.class)
public class LinkEntryTest {

    private AppStart.Host host;

    @Before
    public void setUp() {
        LocalApiServer.start().reset();
        host = new AppStart.Host();
        skipStartupDialog();
    }

    /** The start-up dialog message is shown once per newest id and holds a pending link until OK. */
    public static void skipStartupDialog() {
        new AppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("last_dialog_message_id", Integer.MAX_VALUE).apply();
    }

    /** Launches MainActivity and idles until its tabs are shown. */
    public static MainActivity launchToTabs(AppStart.Host host) throws InterruptedException {
        MainActivity main = (MainActivity) host.launch();
        // A negative index means no tab has been chosen yet. The extra idle after the wait lets
        // the selection's posted work run.
        host.waitUntil("tabs", () -> main.getNavigator().getCurrentTabIndex() >= 0, 20000);
        host.idleOnce();
        return main;
    }

    @Test
    public void coldLinkOpensItsScreenAfterStartup() throws Exception {
        // The target URL is encoded into the link's query; the screen must receive it decoded.
        host.open(Uri.parse("uniqloapp://web?url=" + Uri.encode("http://127.0.0.1:18380/web/help")));
        host.waitUntil("web page", () -> host.top() instanceof WebViewContainerActivity, 20000);
        Activity web = host.top();
        assertEquals("http://127.0.0.1:18380/web/help", web.getIntent().getStringExtra("scheme:url"));
    }

    @Test
    public void warmLinkIsQueuedAndOpenedOnNextResume() throws Exception {
        MainActivity main = launchToTabs(host);
        host.open(Uri.parse("uniqloapp://storelocator"));
        host.idleOnce();
        // A link opened while the app is up is not handled at once, so main stays on top.
        assertSame(main, host.top());
        // The queued link is taken on the next resume, and postResume is driven as well because
        // the controller does not add it by itself.
        host.controller(main).pause().resume().postResume();
        host.waitUntil("store search", () -> host.top() instanceof StoreSearchActivity, 10000);
    }

    @Test
    public void coldLinkOpensWhenNoTabContainerIsCurrent() throws Exception {
        // tab1 names no tab, so the first tab shown is tab2's; its container is looked up through
        // tab1's URL and not found.
        LocalApiServer.get().setStart("tab1_url", "app://coupons");
        host.open(Uri.parse("uniqloapp://web?url=" + Uri.encode("http://127.0.0.1:18380/web/help")));
        host.waitUntil("web page", () -> host.top() instanceof WebViewContainerActivity, 20000);
    }

    @Test
    public void unknownHostOpensNothingWithoutExtraSchemes() throws Exception {
        // With the extra schemes removed from Start, a host the app does not know must open no
        // screen and leave main on top.
        LocalApiServer.get().setStart("extra_app_schema", null);
        MainActivity main = launchToTabs(host);
        main.getNavigator().handleUri(Uri.parse("uniqloapp://nosuchscreen"));
        host.idleOnce();
        assertSame(main, host.top());
    }
}
