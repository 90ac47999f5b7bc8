/*
 * Drives the message screen against the local API server, opened through the message deep link.
 * setUp starts and resets the server, then opens the link in a fresh host, so every test waits on
 * the screen loading. The tests find the message list by walking the top activity's view tree,
 * read titles from its adapter, and check ordering, paging requests, the new-message mark and the
 * tap on a linked message.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.components.search.store.StoreSearchActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localapi.LocalApiServer;

/** The message link opens the server's messages (api_limit_count 5 a page, 8 in all). */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /**
     * The server also records the requests it receives, which the paging test inspects.
     */
    private LocalApiServer server;
    private AppStart.Host host;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.start();
        // Reset puts the stub data back, so every test sees the same eight messages.
        server.reset();
        host = new AppStart.Host();
        host.open(Uri.parse("uniqloapp://message"));
    }

    @Test
    public void messageLinkShowsNewestFirstClearsMarkAndTapOpensTransition() throws Exception {
        // A push left the new-message mark.
        new AppPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unread_message_count", 1).apply();
        // Sets the badge as a push would, so the screen has a mark to clear.
        BadgeManager.getInstance().setBadge("message", BadgeManager.BadgeType.NEW_MARK, 0);
        // Loading is asynchronous, so waitUntil polls until the first page of five titles is in
        // the adapter.
        host.waitUntil("first page", () -> titles().size() == 5, 30000);
        assertEquals(Arrays.asList("Winter sale", "A new coupon for you", "Find a store near you",
                "New store in Hamburg", "Thank you for your order"), titles());
        host.waitUntil("mark cleared", () -> BadgeManager.getInstance().getBadgeText("message") == null, 5000);
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).contains("unread_message_count"));

        // "Find a store near you" links to app://storelocator.
        ListView list = list();
        // Titles leave out banner and no-data rows, so the gap between the adapter count and the
        // title count is added to reach the row's position; with one banner row and five titles,
        // index 2 maps to position 3.
        int position = titles().indexOf("Find a store near you") + list.getCount() - titles().size();
        // A ListView hands taps only to enabled rows.
        assertTrue(list.getAdapter().isEnabled(position));
        // performItemClick accepts a null view, so no row needs to be laid out for the tap.
        list.performItemClick(null, position, 0);
        host.waitUntil("message transition", () -> host.top() instanceof StoreSearchActivity, 30000);
    }

    @Test
    public void scrollingToTheEndReadsTheNextPage() throws Exception {
        host.waitUntil("first page", () -> titles().size() == 5, 30000);
        ListView list = list();
        // Selecting the last row scrolls to the end, which makes the screen ask for the next page.
        list.setSelection(list.getCount() - 1);
        host.waitUntil("second page", () -> titles().size() == 8, 30000);
        // The three messages of the second page follow the first five, ending with "Welcome".
        assertEquals("Welcome", titles().get(7));
        // The first page ended at m004 (delivered 1796914800).
        assertTrue(server.getRequests().toString().contains("since_message_id=m004&since_timestamp=1796914800"));
    }

    private ListView list() {
        ListView list = find(host.top().getWindow().getDecorView());
        assertTrue("message list shown", list != null);
        return list;
    }

    private static ListView find(View view) {
        // The adapter type check skips other ListViews on the screen, such as those of other
        // fragments.
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof MessageListAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        // Null lets list() fail with a message and titles() return an empty list while the screen
        // is still building.
        return null;
    }

    /** The message titles in list order (banner and no-data rows left out). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The top activity may still be missing while the host starts; titles() then returns an
        // empty list, so waitUntil keeps polling.
        ListView list = host.top() == null ? null : find(host.top().getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            MessageItem item = (MessageItem) list.getAdapter().getItem(i);
            // Only message rows count; banner and no-data rows have other item types.
            if (item.itemType == MessageItem.ItemType.Message) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }
}
