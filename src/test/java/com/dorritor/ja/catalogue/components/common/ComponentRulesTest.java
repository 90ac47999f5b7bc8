package com.dorritor.ja.catalogue.components.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Coroutine as StartupManager chains its requests, the request hashes, the web view's link
 * cleaning, and the item flags of a search result.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest {

    /**
     * A callback that answers before the body suspends is not lost, a later one wakes the body,
     * and an interrupt (a failed request) skips the remaining steps.
     */
    @Test
    public void coroutineKeepsEarlyResumeWakesOnLateOneAndStopsOnInterrupt() throws Exception {
        final List<String> steps = new CopyOnWriteArrayList<>();
        final Coroutine coroutine = Coroutine.create();
        coroutine.setBody(new Runnable() {
            @Override
            public void run() {
                coroutine.resume(); // answered at once, before the suspend
                coroutine.suspend();
                steps.add("early");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                        steps.add("answer");
                        coroutine.resume();
                    }
                }).start();
                coroutine.suspend();
                steps.add("late");
                coroutine.interrupt();
                coroutine.suspend();
                steps.add("after interrupt");
            }
        });
        coroutine.resume();
        Thread joiner = new Thread(new Runnable() {
            @Override
            public void run() {
                coroutine.join();
            }
        });
        joiner.start();
        joiner.join(5000);
        coroutine.interrupt(); // frees a body stuck on a lost resume
        assertFalse("body still suspended", joiner.isAlive());
        assertEquals("[early, answer, late]", steps.toString());
    }

    @Test
    public void hashesMatchKnownVectors() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashing.sha256("abc"));
        // UTF-8 bytes, as the server hashes them
        assertEquals("58a3778c18c41726cd53c2a4c77dcbed8512f962d7e616717abee95ca41d0029", Hashing.sha256("Straße"));
        // RFC 4231 test case 2, in Base64 without a line break
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                Hashing.hmacSha256Base64("what do ya want for nothing?", "Jefe"));
    }

    /** WebViewFragment drops browser_flg and then reads the page's other parameters from the result. */
    @Test
    public void removeParamDropsOnlyTheNamedParameter() {
        assertEquals("https://shop.test/p?a=1&uqapp_title=%E3%83%86#top",
                UrlParamUtils.removeParam("https://shop.test/p?a=1&browser_flg=1&uqapp_title=%E3%83%86#top", "browser_flg"));
        String plain = "https://shop.test/p?a=1";
        assertSame(plain, UrlParamUtils.removeParam(plain, "browser_flg"));
        assertEquals("mailto:a@b.test?browser_flg=1", UrlParamUtils.removeParam("mailto:a@b.test?browser_flg=1", "browser_flg"));
    }

    /**
     * An item the API flags as coming soon, with its sales start ahead (2030-07-31 23:30 UTC, already
     * August in Berlin), shows only that flag, with its month and third of the month both in UTC.
     */
    @Test
    public void comingSoonItemShowsItsUtcDateAndNoSalesStart() {
        SearchedItems.Item item = new SearchedItems.Item();
        item.defaultSKU = "E1-09-001";
        SearchedItems.Item.SKU sku = new SearchedItems.Item.SKU();
        sku.id = item.defaultSKU;
        sku.flags = new String[] { "comingSoon" };
        sku.salesStart = 1911771000000L;
        item.SKUs = new SearchedItems.Item.SKU[] { sku };
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ItemFlags flags = new ItemFlags();
            flags.updateFromSearchItem(item);
            assertEquals("Juli Ende erhältlich", flags.buildDisplayText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
