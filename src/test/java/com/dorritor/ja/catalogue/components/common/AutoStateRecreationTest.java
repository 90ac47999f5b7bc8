/*
 * Checks that StoreSearchMapActivity's instance state survives a recreation in a new process. The
 * first screen takes its results from the static hand-over cache; its saved state is then sent
 * through a Parcel, so the restored objects are copies, and a second screen is created from that
 * state while the cache holds other results. The test passes only if the second screen uses its
 * restored results and ignores the cache.
 */
package com.dorritor.ja.catalogue.components.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.components.search.store.StoreSearchMapActivity;
import com.dorritor.catalogue.components.search.store.StoreSearchResults;
import com.dorritor.ja.catalogue.models.api.store.StoreList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import localapi.LocalApiServer;

/** The state annotations as BaseActivity applies them when the system recreates a screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoStateRecreationTest {

    /**
     * Builds a one-store result whose name identifies it; the coordinates give the map a position.
     */
    private static StoreSearchResults results(String name) {
        StoreList.Result.Store store = new StoreList.Result.Store();
        store.store_name = name;
        store.lat = "35.67";
        store.lon = "139.76";
        return new StoreSearchResults(new StoreList.Result.Store[] { store });
    }

    /**
     * The @InstanceState results survive recreation in a new process (state bundle parcelled), and the
     * restored screen keeps them instead of taking the hand-over cache again.
     */
    @Test
    public void mapScreenGetsItsRetainedResultsBackAfterRecreation() {
        LocalApiServer.start().reset();
        new AppStart.Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSearchMapActivity.class)
                .putExtras(new Bundle()); // as StoreSearchController opens it
        StoreSearchResults handedOver = results("Ginza");
        // The cache must be set before creation, since the screen reads it when it is first
        // created.
        StoreSearchMapActivity.SearchResultsCache.setCachedResults(handedOver);
        ActivityController<StoreSearchMapActivity> first = Robolectric.buildActivity(StoreSearchMapActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the map comes up
        // Same instance: the first screen kept exactly the cached object.
        assertSame(handedOver, first.get().getSearchResults());

        Bundle saved = new Bundle();
        first.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing and reading the bundle through a Parcel serializes its contents, so the restored
        // state holds new objects, as after a process restart.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // Different results in the cache make it visible if the restored screen reads the cache
        // instead of its saved state.
        StoreSearchMapActivity.SearchResultsCache.setCachedResults(results("Other"));
        try {
            // Created only: the state is restored in onCreate, and the maps stand-in would hand the
            // old, already replaced map fragment its map later.
            StoreSearchMapActivity second = Robolectric.buildActivity(StoreSearchMapActivity.class, intent).create(restored).get();
            StoreSearchResults kept = second.getSearchResults();
            // Not the same instance but the same content, so the results came back through the
            // parcelled state.
            assertNotSame(handedOver, kept);
            assertEquals(1, kept.getCount());
            assertEquals("Ginza", kept.getItem(0).getStore().store_name);
        } finally {
            // The cache is static, so it is cleared here to keep other tests from picking up these
            // results.
            StoreSearchMapActivity.SearchResultsCache.setCachedResults(null);
        }
    }
}
