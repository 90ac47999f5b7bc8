/*
 * Drives the store tab end to end against the local API server, and checks one presenter rule on
 * its own. The first test goes from launch to the side menu, then the flyer tile, then the
 * location permission flow. Each step waits on the screen the previous one opened, and host.top()
 * always reads whatever activity is in front. The second test gives the presenter a parsed layout
 * and counts the views it adds, with no server or navigation involved.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import static com.dorritor.catalogue.components.search.store.StoreSearchTest.findText;
import static com.dorritor.catalogue.components.search.store.StoreSearchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.LinkEntryTest;
import com.dorritor.catalogue.MainToolbarTest;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import localapi.LocalApiServer;

/** The store tab, from the side menu: store layout and store news; its "near me" tile asks for location first. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {

    @Test
    public void sideMenuOpensTheStoreMenuAndNewsAndNearMeAsksForLocation() throws Exception {
        // Resetting the shared local server first keeps state left by earlier tests from changing
        // the tiles or news shown.
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        MainToolbarTest.tapSideMenu(host, LinkEntryTest.launchToTabs(host), "Stores");
        // Both texts must be present, one from the store layout and one from the news, so this
        // single wait covers both loads within 20 seconds.
        host.waitUntil("store menu", () -> findText(host, "Stores near me") != null
                && findText(host, "Alexanderplatz: knitwear week") != null, 20000);

        // the flyer tile opens the flyer page
        tap(findText(host, "This week's flyer"));
        host.waitUntil("flyer", () -> host.top() instanceof WebViewContainerActivity, 10000);
        // The flyer page gets its address through the scheme:url intent extra, not through a view;
        // it is then finished so the next steps act on the store screen.
        assertEquals("http://127.0.0.1:18380/web/flyer", host.top().getIntent().getStringExtra("scheme:url"));
        host.top().finish();

        // The store activity is captured before the tap because the permission request is made on
        // it, and the result is delivered back to that same object below.
        Activity store = host.top();
        tap(findText(host, "Stores near me"));
        // Idling the main looper for 500 ms lets the work queued by the click run before the
        // permission request is polled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        host.waitUntil("permission asked", () -> shadowOf(store).getLastRequestedPermission() != null, 5000);
        ShadowActivity.PermissionsRequest request = shadowOf(store).getLastRequestedPermission();
        // The check only requires fine location to be among the requested permissions; others may
        // be asked for alongside it.
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The shadow application is granted the permissions too, so later permission checks agree
        // with the result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all PERMISSION_GRANTED: two requested permissions
        // give {GRANTED, GRANTED}, passed with the request's own request code.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        store.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // After the grant the store search must show both its list view and a store from the
        // server's results.
        host.waitUntil("store search", () -> host.top().findViewById(R.id.storeList) != null
                && findText(host, "Berlin Alexanderplatz") != null, 20000);
        // The grant also stores settings.gps_enabled as true; the false default would be read if
        // the key had never been written.
        assertEquals(true, RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0)
                .getBoolean("settings.gps_enabled", false));
    }

    /** A store layout result with no label detail gets no tile; the others still show. */
    @Test
    public void resultWithoutLabelDetailIsSkipped() {
        // Two results: the first has an empty label_detail array and the second has one label.
        // Both share the same white background, so only the labels differ.
        com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout layout = new com.google.gson.Gson().fromJson(
                "{\"results\": [{\"label_detail\": [], \"background_color\": {\"R\": 255, \"G\": 255, \"B\": 255}},"
                        + " {\"label_detail\": [{\"name\": \"Stores near me\", \"img_path\": \"\", \"link\": \"\"}],"
                        + " \"background_color\": {\"R\": 255, \"G\": 255, \"B\": 255}}]}",
                com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout.class);
        // The started activity only supplies a context for the container view.
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.LinearLayout container = new android.widget.LinearLayout(activity);
        // The first two constructor arguments are left null; the check counts only the container's
        // children, expecting one tile from the two results.
        new StoreLayoutPresenter(null, null, container).showLayout(layout);
        assertEquals(1, container.getChildCount());
    }
}
