/*
 * Tests check-in against the local API server: the check-in link opens the in-store screen for a
 * store, the store tab offers check-in for the store near a stored location, and a tab change
 * checks out. The link helpers, text search, taps and dialog confirmation come from
 * StoreSearchTest, and every step waits on the host until the asynchronous screen shows the
 * expected text. CheckInManager is a singleton, so each test reads and changes the same check-in
 * state through getInstance().
 */
package com.dorritor.ja.catalogue.components.check_in;

import static com.dorritor.catalogue.components.search.store.StoreSearchTest.confirmDialog;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.findText;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.openLink;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.LinkEntryTest;
import com.dorritor.catalogue.MainToolbarTest;
import com.dorritor.ja.catalogue.components.search.items.common.EmptyResultsFragment;
import com.dorritor.de2.catalogue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** Check-in and the check-in offer. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void checkInLinkShowsTheInStoreMenuAndChecksOut() throws Exception {
        // Resetting the server clears favourites and other stub state that earlier tests may have
        // changed.
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        openLink(host, "uniqloapp://checkin?store_no=102&ims_store_id=001020&transition=push");
        host.waitUntil("check-in screen", () -> findText(host, "Willkommen in der Filiale Berlin Friedrichstraße") != null, 20000);
        // The link's store_no is the store that ends up checked in.
        assertEquals("102", CheckInManager.getInstance().getCheckedInStore().getStoreNo());
        // The store news shows its title once.
        View list = findText(host, "Store details");
        while (!(list instanceof ListView)) list = (View) list.getParent();
        // A tall layout lets the ListView create every row, so count sees all copies of the title;
        // a title shown twice would count 2.
        list.layout(0, 0, 480, 4000);
        assertEquals(1, count(list, "Friedrichstraße: longer opening hours"));

        // The favourite tile is live: a tap adds the store and shows the other label.
        View favourite = findText(host, "Add to favourites");
        while (!favourite.hasOnClickListeners()) favourite = (View) favourite.getParent();
        // The tile must be enabled, or performClick would not reach its listener.
        assertTrue(favourite.isEnabled());
        favourite.performClick();
        // The wait needs both the server's favourite list and the new label, so the test passes
        // only once the request and the UI update are done.
        host.waitUntil("favourite", () -> LocalApiServer.get().getFavorites("store").contains("102")
                && findText(host, "Remove from favourites") != null, 10000);

        // An in-store menu item opens its link, here this store's detail.
        tap(findText(host, "Store details"));
        host.waitUntil("store detail", () -> findText(host, "Jobs in dieser Filiale") != null, 20000);
        // Back returns from the store detail to the check-in screen, so the next menu item can be
        // tapped there.
        host.top().onBackPressed();
        host.waitUntil("check-in again", () -> findText(host, "Store details") != null, 10000);
        // "Items in this store" opens the item search, as "Pay at the till" does
        tap(findText(host, "Items in this store"));
        // The item search with no results yet shows EmptyResultsFragment as the navigator's
        // current fragment.
        host.waitUntil("item search", () -> ((BaseActivity) host.top()).getNavigator()
                .getCurrentActivityFragment() instanceof EmptyResultsFragment, 10000);
        host.top().onBackPressed();
        host.waitUntil("check-in once more", () -> findText(host, "Store details") != null, 10000);

        host.top().findViewById(R.id.checkOutButton).performClick();
        // One idle pass lets the confirmation dialog appear before confirmDialog looks for it.
        host.idleOnce();
        confirmDialog();
        host.waitUntil("checked out", () -> !CheckInManager.getInstance().isCheckedIn(), 10000);
    }

    @Test
    public void storeTabOffersCheckInAtTheStoreNearby() throws Exception {
        LocalApiServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions, the GPS setting and stored coordinates let the store tab find a
        // store near that position without a real location provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean("settings.gps_enabled", true)
                .putFloat("geolocation.latitude", 52.5220f).putFloat("geolocation.longitude", 13.4130f).commit();
        // The test starts without a check-in, whatever state the singleton already holds.
        CheckInManager.getInstance().checkOut();
        AppStart.Host host = new AppStart.Host();
        // Reaches the store tab through the main tabs and the side menu, as a user would.
        MainToolbarTest.tapSideMenu(host, LinkEntryTest.launchToTabs(host), "Stores");
        host.waitUntil("banner", () -> findText(host, "Bist du in der Filiale Berlin Alexanderplatz?") != null, 20000);

        host.top().findViewById(R.id.okButton).performClick();
        host.waitUntil("checked in", () -> CheckInManager.getInstance().isCheckedIn(), 10000);
        // Accepting the banner checks in at the store it named, store 101.
        assertEquals("101", CheckInManager.getInstance().getCheckedInStore().getStoreNo());
        // The banner disappears once the check-in is done.
        assertFalse(findText(host, "Bist du in der Filiale Berlin Alexanderplatz?") != null);
    }

    /** A check-in screen opened without a store still checks out the check-in of another screen on a tab change. */
    @Test
    public void tabChangeUnderACheckInScreenWithoutAStoreChecksOut() throws Exception {
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        // The link has no store_no, so the screen opens without a store of its own.
        openLink(host, "uniqloapp://checkin?transition=push");
        host.waitUntil("check-in screen", () -> ((BaseActivity) host.top()).getNavigator()
                .getCurrentActivityFragment() instanceof CheckInFragment, 10000);
        // another screen checks in at store 101
        com.dorritor.ja.catalogue.models.api.store.StoreList.Result.Store other =
                new com.dorritor.ja.catalogue.models.api.store.StoreList.Result.Store();
        other.store_id = 101;
        // Checks in through the manager directly, as another screen would, without going through
        // this screen.
        CheckInManager.getInstance().checkIn(CheckInStore.createFrom(other));

        android.widget.TabHost tabs = host.top().findViewById(android.R.id.tabhost);
        // Switches to whichever tab is not current, so a real tab change happens whether tab 0 or
        // tab 1 was showing.
        tabs.setCurrentTab(tabs.getCurrentTab() == 0 ? 1 : 0);
        // One idle pass lets the tab change listener run before the check.
        host.idleOnce();
        assertFalse(CheckInManager.getInstance().isCheckedIn());
    }

    /** How many views under view show exactly this text. */
    private static int count(View view, String text) {
        // contentEquals compares the characters only, so styled text matches as well as plain
        // text.
        int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        // The instanceof check in the loop condition keeps leaf views from being walked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
