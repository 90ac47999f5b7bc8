/*
 * Opens a store detail link through helpers shared with the store search test and waits for the
 * store's text from the server. It then favourites the store and checks that the route button,
 * after a confirmation dialog, starts a map view intent.
 */
package com.dorritor.ja.catalogue.components.store_detail;

import static com.dorritor.catalogue.components.search.store.StoreSearchTest.confirmDialog;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.findText;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.openLink;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorritor.catalogue.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** Store detail: the store from the server, favouriting it, the route in the map app. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

    @Test
    public void storeDetailLinkShowsTheStoreFavouritesItAndOpensTheMap() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        server.reset();
        AppStart.Host host = new AppStart.Host();
        openLink(host, "uniqloapp://store_detail?store_no=102&transition=push");
        // The detail text is matched whole, so the server's fields must be joined with blank lines
        // exactly in this order.
        host.waitUntil("detail", () -> findText(host, "Friedrichstraße 90, 10117 Berlin\n\nMon-Fri 10:00-20:00, Sat 10:00-21:00, closed on Sundays and holidays\n\nOpen until 21:00 on Saturdays.") != null, 20000);

        findText(host, "Lieblingsfiliale").performClick();
        // The favourite reaches the server under the store number from the link.
        host.waitUntil("favourite", () -> server.getFavorites("store").contains("102"), 10000);

        // Without a location fix the route shows the store in the map app.
        findText(host, "Route").performClick();
        // One idle pass lets the confirmation dialog appear before confirmDialog answers it.
        host.idleOnce();
        confirmDialog();
        // The route is handed to another app, so the check is on the next intent started, not on a
        // screen.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // With no location fix the geo URI holds only the store's coordinates, followed by a
        // percent-encoded query that repeats them with a label.
        assertEquals("geo:52.5163,13.3889?q=52.5163%2C13.3889(Berlin%20Friedrichstra%C3%9Fe)", map.getDataString());
    }
}
