/*
 * Exercises the main screen's toolbar and drawer through their views: opening the drawer, tapping
 * side-layout entries, searching, the cart badge and the timeline tab's new-message mark. Each
 * test resets the local server, marks the start-up dialog as seen and launches through
 * LinkEntryTest.launchToTabs. Robolectric does not move the drawer by itself, so slide advances
 * the main looper's clock and calls computeScroll in steps, and every open or closed check comes
 * after it. Icons are compared by the resource id each drawable was created from, read through
 * resId.
 */
package com.dorritor.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TabHost;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.axes.message.MessageActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import localapi.LocalApiServer;

/** Drawer, toolbar search, cart badge and new-message mark, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainToolbarTest {

    private AppStart.Host host;
    private Application app;

    @Before
    public void setUp() {
        LocalApiServer.start().reset();
        host = new AppStart.Host();
        app = RuntimeEnvironment.getApplication();
        LinkEntryTest.skipStartupDialog();
    }

    private static int resId(Drawable drawable) {
        // A missing drawable gives 0, so a comparison with a real resource id fails instead of
        // throwing.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The toolbar's navigation button (hamburger or back arrow). */
    private static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken, so another ImageButton placed before the
            // navigation button would be returned instead.
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The hamburger opens the drawer from the start, and again after a pushed screen (untitled by the app's label) is popped. */
    @Test
    public void drawerListsTheSideLayoutAndOpensATappedLink() throws Exception {
        MainActivity main = LinkEntryTest.launchToTabs(host);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The drawer unlocks only once the hamburger is in place, so clicking before that would
        // find no drawer to open.
        host.waitUntil("hamburger", () -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED, 10000);
        navigationButton(toolbar).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        drawer.closeDrawer(GravityCompat.START);
        slide(drawer);

        // The push transition adds one back stack entry, which the next wait counts.
        main.getNavigator().handleUri(Uri.parse("app://settings?transition=push"));
        host.waitUntil("settings pushed", () -> main.getNavigator().getBackStackEntryCount() == 1, 10000);
        host.idleOnce();
        assertTrue("no label beside the title", android.text.TextUtils.isEmpty(toolbar.getTitle()));
        // After the push, the same button acts as back and pops the entry.
        navigationButton(toolbar).performClick();
        host.waitUntil("settings popped", () -> main.getNavigator().getBackStackEntryCount() == 0, 10000);
        host.idleOnce();
        tapSideMenu(host, main, "Messages");
        host.waitUntil("messages", () -> host.top() instanceof MessageActivity, 10000);
    }

    /** Opens the drawer from the toolbar and taps the side layout's entry of that name, as a shopper would. */
    public static void tapSideMenu(AppStart.Host host, MainActivity main, String name) throws InterruptedException {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        host.waitUntil("hamburger", () -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED, 10000);
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ExpandableListView list = main.findViewById(R.id.expandableListView);
        int entry = -1;
        // Groups are matched by the name of their first label detail. The loop does not stop, so
        // with duplicate names the last group wins.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            SideLayout.Result group = (SideLayout.Result) list.getExpandableListAdapter().getGroup(g);
            if (name.equals(group.label_detail[0].name)) entry = g;
        }
        assertTrue("side layout from the server", entry >= 0);
        // The group is turned into a flat list position, because performItemClick works on rows.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(entry));
        // The list is laid out by hand so rows exist as children. The child index is the flat
        // position minus the first visible one.
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        slide(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    /** Lets the drawer's slide run, as the frames drawn while it moves would. */
    private static void slide(DrawerLayout drawer) {
        // Ten steps of 100 ms give the slide one second of looper time, with a scroll computed
        // after each step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    @Test
    public void toolbarSearchOpensTheSearchPageWithTheWord() throws Exception {
        MainActivity main = LinkEntryTest.launchToTabs(host);
        SearchView search = main.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Activities started during the start-up are drained, so the next one taken is the search
        // page.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start-up started
        }
        // Passing true submits the query, which starts the page at once.
        search.setQuery("shirt", true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewContainerActivity.class.getName(), started.getComponent().getClassName());
        // The word is placed in the search URL's q parameter, and the page opens with the modal
        // push transition.
        assertEquals("http://127.0.0.1:18380/web/search?q=shirt", started.getStringExtra("scheme:url"));
        assertEquals("modal_with_push_animation", started.getStringExtra("scheme:transition"));
    }

    @Test
    public void cartBadgeFollowsTheShopPagesCookie() throws Exception {
        // A stored linkage before launch makes the toolbar show the cart icon, menu item 5.
        new AppPreferences(app).saveLinkage(new String[] {"linked"});
        MainActivity main = LinkEntryTest.launchToTabs(host);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.cart_icon_main, resId(toolbar.getMenu().findItem(5).getIcon()));

        String page = "http://127.0.0.1:18380/web/home";
        main.getNavigator().handleUri(Uri.parse("uniqloapp://web?url=" + Uri.encode(page)));
        host.waitUntil("web page", () -> host.top() instanceof WebViewContainerActivity, 10000);
        WebViewContainerActivity web = (WebViewContainerActivity) host.top();
        host.waitUntil("web view", () -> web.getSupportFragmentManager()
                .findFragmentById(R.id.mainContents) instanceof WebViewFragment
                && web.getSupportFragmentManager().findFragmentById(R.id.mainContents).getView() != null, 10000);
        WebView webView = findWebView(web.getSupportFragmentManager().findFragmentById(R.id.mainContents).getView());
        // The cookie is set before the page-finished callback, which is called directly because
        // the page does not really load here.
        CookieManager.getInstance().setCookie(page, "NOIU=2");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // The badge icon must replace the plain cart icon once the cookie has been read.
        host.waitUntil("badge", () -> resId(toolbar.getMenu().findItem(5).getIcon())
                == R.drawable.cart_icon_badge_main, 10000);
    }

    private static WebView findWebView(View view) {
        // The search is depth first and returns the first WebView found, or null.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void messageTabShowsTheNewMarkUntilTheMessagesAreSeen() throws Exception {
        // the last delivery time seen is older than the server's newest message; start on tab 2
        new AppPreferences(app).edit().putLong("last_message_delivery_time", 1L).apply();
        // Starting on tab 2 keeps the timeline tab unseen, so the mark can show.
        LocalApiServer.get().setStart("tab_default_url", "app://tab2");
        MainActivity main = LinkEntryTest.launchToTabs(host);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Start: tab1 is the timeline tab whose first menu is app://message
        host.waitUntil("new mark", () -> timelineIcon(tabs) == R.drawable.tab_timeline_with_new_icon_states, 15000);
        // Switching to the timeline tab counts as seeing the messages, which must clear the mark.
        tabs.setCurrentTab(0);
        host.waitUntil("mark cleared", () -> timelineIcon(tabs) == R.drawable.tab_timeline_icon_states, 15000);
    }

    private static int timelineIcon(TabHost tabs) {
        // The tab view may not exist yet, and a missing view or image gives 0 so the polling wait
        // simply keeps waiting.
        View tab = tabs.getTabWidget().getChildTabViewAt(0);
        ImageView icon = tab == null ? null : findImage(tab);
        return icon == null ? 0 : resId(icon.getDrawable());
    }

    private static ImageView findImage(View view) {
        // The first ImageView found depth first is taken as the tab's icon.
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImage(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
