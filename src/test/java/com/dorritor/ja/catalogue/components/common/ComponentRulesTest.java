/*
 * Tests the shared components in isolation: Coroutine's suspend and resume across threads, the
 * hash helpers against known vectors, query-parameter removal, coming-soon item flags under a
 * non-UTC default zone, and three custom views measured or driven directly in a bare activity. No
 * server is involved; every test builds its inputs itself and restores any global state it
 * changes, such as the default time zone.
 */
package com.dorritor.ja.catalogue.components.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.view.AspectRatioImageView;
import com.dorritor.ja.catalogue.components.common.view.CommonWordSearchTileView;
import com.dorritor.ja.catalogue.components.common.view.ItemTileView;

import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Coroutine as StartupManager chains its requests, the request hashes, the web view's link
 * cleaning, the item flags of a search result and the common views.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest {

    /**
     * A callback that answers before the body suspends is not lost, a later one wakes the body,
     * and an interrupt (a failed request) skips the remaining steps.
     */
    @Test
    public void coroutineKeepsEarlyResumeWakesOnLateOneAndStopsOnInterrupt() throws Exception {
        // Steps are added from the body's thread and from the answering thread, so the list must
        // allow concurrent writes.
        final List<String> steps = new CopyOnWriteArrayList<>();
        final Coroutine coroutine = Coroutine.create();
        coroutine.setBody(new Runnable() {
            @Override
            public void run() {
                // Resume before suspend: the suspend that follows must return at once instead of
                // waiting for a resume that already happened.
                coroutine.resume(); // answered at once, before the suspend
                coroutine.suspend();
                steps.add("early");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delay makes the answer arrive after the body has suspended,
                            // which covers the late resume.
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
                // The interrupt stands for a failed request: the next suspend ends the body, so
                // "after interrupt" is never added.
                coroutine.interrupt();
                coroutine.suspend();
                steps.add("after interrupt");
            }
        });
        // The first resume starts the body.
        coroutine.resume();
        // Joining on a separate thread lets the test bound the wait to five seconds instead of
        // hanging.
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
        // The exact order shows that the early resume was kept, that the late answer came before
        // the body went on, and that the interrupt stopped it.
        assertEquals("[early, answer, late]", steps.toString());
    }

    @Test
    public void hashesMatchKnownVectors() {
        // The result is lowercase hex, 64 characters for the 32-byte digest.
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
        // Only the named parameter and its separator go; the other parameters, their
        // percent-encoding and the fragment are kept as they were.
        assertEquals("https://shop.test/p?a=1&uqapp_title=%E3%83%86#top",
                UrlParamUtils.removeParam("https://shop.test/p?a=1&browser_flg=1&uqapp_title=%E3%83%86#top", "browser_flg"));
        String plain = "https://shop.test/p?a=1";
        // Without the parameter the very same string instance is returned.
        assertSame(plain, UrlParamUtils.removeParam(plain, "browser_flg"));
        // A mailto link keeps its parameter unchanged.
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
        // Berlin as the default zone pushes the sales start into the next month, so a computation
        // in the default zone would show another month; the default is JVM-wide and is restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ItemFlags flags = new ItemFlags();
            flags.updateFromSearchItem(item);
            // The text is only the coming-soon label, end of July, with no separate sales-start
            // text.
            assertEquals("Juli Ende erhältlich", flags.buildDisplayText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Only a centred title is padded for the arrow; the ripple layer can be set on a fresh tile. */
    @Test
    public void itemTilePadsOnlyCentredTitles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the ripple layer on a fresh tile must not fail before anything else has been
        // set.
        new ItemTileView(activity).setRippleEffectLayerVisibility(View.INVISIBLE);
        ItemTileView tile = new ItemTileView(activity);
        tile.setIcon(null);
        // With no icon and a visible arrow, only the title's gravity decides the padding.
        tile.setArrowVisible(View.VISIBLE);
        TextView title = tile.findViewById(R.id.textView);
        tile.setGravity(Gravity.START);
        assertEquals(0, title.getPaddingLeft());
        tile.setGravity(Gravity.END);
        assertEquals(0, title.getPaddingLeft());
        tile.setGravity(Gravity.CENTER);
        // A centred title gets left padding so it stays centred against the arrow.
        assertTrue(title.getPaddingLeft() > 0);
    }

    /** The height follows the image shown now and the width measured now. */
    @Test
    public void aspectRatioImageFollowsItsImageAndWidth() {
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // A 100×50 image measured 200 wide gets height 200 × 50 / 100 = 100.
        assertEquals(100, measuredHeight(view, 200));
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A new square image changes the height to the width, 200.
        assertEquals(200, measuredHeight(view, 200));
        // The same image at width 300 gives 300, so the height follows the width of each measure.
        assertEquals(300, measuredHeight(view, 300));
    }

    private static int measuredHeight(View view, int width) {
        // An exact width and an unspecified height leave the height to the view's own ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /** The keyboard's search action reaches the search listener. */
    @Test
    public void wordSearchTileSearchesOnTheKeyboardAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A content view gives the tile a window to be created in.
        activity.setContentView(new FrameLayout(activity));
        CommonWordSearchTileView tile = new CommonWordSearchTileView(activity, null);
        final List<String> words = new ArrayList<>();
        tile.setOnSearchListener(new CommonWordSearchTileView.OnSearchListener() {
            @Override
            public void onSearch(@NonNull CharSequence word) {
                words.add(word.toString());
            }

            @Override
            public void onScanButtonClick() {
            }
        });
        tile.setText("Mitte");
        ((EditText) tile.findViewById(R.id.editTextWordSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action passes the tile's text to onSearch exactly once.
        assertEquals("[Mitte]", words.toString());
    }
}
