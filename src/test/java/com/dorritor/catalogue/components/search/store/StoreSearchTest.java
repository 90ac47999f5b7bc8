/*
 * Drives the store search screens through Robolectric against a local API server. Each flow opens
 * the store-locator link with openLink and waits, through the host's polling, until the list or
 * map has content. It then reads list rows, map markers and the server's request log to check the
 * result. The public static helpers findText, tap, confirmDialog and answerDialog need only the
 * host or a view, so other tests can call them. Two tests build StoreAdapter directly on a bare
 * activity, without the server. State carries between steps only through the server and singletons
 * such as CheckInManager, StoreModel and MobileAppModel.
 */
package com.dorritor.catalogue.components.search.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.check_in.CheckInManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** Store search: the store-locator link, the list by distance, the map and its pins. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    /** The app's own link router, as a tapped link reaches it once the main screen is up. */
    public static Activity openLink(AppStart.Host host, String link) throws InterruptedException {
        // Launches the app and handles the link only after the wait, because the navigator is used
        // through findTabFragmentManager and the main screen also needs the cached store layout;
        // the last argument of waitUntil is the limit given for that wait.
        Activity main = host.launch();
        host.waitUntil("main screen", () -> MobileAppModel.getInstance().getCachedStoreLayout() != null
                && ((BaseActivity) main).getNavigator().findTabFragmentManager() != null, 30000);
        ((BaseActivity) main).getNavigator().handleUri(Uri.parse(link));
        // One idle pass lets the screen the link started come up, so top() returns whatever
        // activity is on top after that pass.
        host.idleOnce();
        return host.top();
    }

    /** The visible view of the top activity showing exactly this text, or null. */
    public static View findText(AppStart.Host host, String text) {
        // Searches the top activity's whole decor view tree; with no activity up it returns null
        // instead of dereferencing a missing window.
        return host.top() == null ? null : findText(host.top().getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        // contentEquals needs the whole text to match, so a label that only contains the text does
        // not count; isShown drops views hidden themselves or under a hidden parent, and the first
        // match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest parent that takes taps (a tile around its label). */
    public static void tap(View view) {
        // Walks up the parent chain to the first view with a click listener, so the inner TextView
        // found by findText clicks its tile; a view that has a listener itself is clicked
        // directly.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Answers the app's open confirmation dialog with its positive button. */
    public static void confirmDialog() {
        answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps that button of the app's dialog that is showing. */
    public static void answerDialog(int button) {
        // Clicks that button on every appcompat AlertDialog still showing, not only the latest
        // one.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
            }
        }
        // Draining the main looper makes the dismissal and whatever the button started run before
        // the caller checks anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static RecyclerView storeList(AppStart.Host host) {
        Activity top = host.top();
        // Returns null when no activity is up or the top screen has no store list; the wait
        // conditions rely on this instead of failing.
        return top == null ? null : top.findViewById(R.id.storeList);
    }

    static String row(RecyclerView list, int position, int id) {
        // position counts the child views laid out on screen, not adapter positions, so it matches
        // the adapter order only while the list shows its start.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void storeLocatorListsStoresNearMeAndOpensOneFromTheMap() throws Exception {
        // The server is started and reset before use, so its request log holds only this test's
        // calls.
        LocalApiServer server = LocalApiServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The user allowed location; the last fix, stored by the app, is in Hamburg.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permission, GPS on and the stored fix together let the search carry the
        // coordinates; the later check for lat=53.55 in the requests depends on this fix.
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean("settings.gps_enabled", true)
                .putFloat("geolocation.latitude", 53.5511f).putFloat("geolocation.longitude", 9.9937f).commit();
        // Checked out first, so the later isCheckedIn wait can pass only through the check-in this
        // test makes.
        CheckInManager.getInstance().checkOut();
        AppStart.Host host = new AppStart.Host();
        openLink(host, "uniqloapp://storelocator");
        // More than one child means the list has filled with several stores, not an empty list or
        // a single row.
        host.waitUntil("stores", () -> storeList(host) != null && storeList(host).getChildCount() > 1, 30000);

        RecyclerView list = storeList(host);
        assertEquals("Hamburg Mönckebergstraße", row(list, 0, R.id.storeNameText));
        // The nearest store lies within a kilometre of the fix, so its distance is in metres; the
        // failure message is the text shown.
        assertTrue(row(list, 0, R.id.distanceText), row(list, 0, R.id.distanceText).endsWith(" m"));
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("lat=53.55"));

        // The small map shows a pin per store; a tap on one opens the large map with the results.
        GoogleMap smallMap = smallMap(host);
        // One marker per adapter item, including stores whose rows are off screen.
        assertEquals(list.getAdapter().getItemCount(), smallMap.getMarkers().size());
        smallMap.clickMarker(smallMap.getMarkers().get(0));
        host.waitUntil("map screen", () -> host.top() instanceof StoreSearchMapActivity, 10000);
        StoreSearchMapActivity mapScreen = (StoreSearchMapActivity) host.top();
        host.waitUntil("pins", () -> mapOf(mapScreen) != null && !mapOf(mapScreen).getMarkers().isEmpty(), 10000);
        GoogleMap map = mapOf(mapScreen);
        assertEquals(list.getAdapter().getItemCount(), map.getMarkers().size());
        // The camera frames the first three stores.
        double south = 90, north = -90, west = 180, east = -180;
        // Builds the bounding box of the first three markers; the camera target must be its
        // midpoint, e.g. latitudes 53.55 and 53.57 give 53.56.
        for (int i = 0; i < 3; i++) {
            LatLng p = map.getMarkers().get(i).getPosition();
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        // The target is read only once zoom is under 14, the sign used here that the camera has
        // moved to frame the stores.
        host.waitUntil("camera", () -> map.getCameraPosition().zoom < 14, 10000);
        assertEquals((south + north) / 2, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals((west + east) / 2, map.getCameraPosition().target.longitude, 1e-6);

        // Start has store_checkin_available=1: the pin's info window checks in at that store.
        map.clickMarker(map.getMarkers().get(0));
        // A tap on the info window of the first marker, after the marker tap, checks in; store
        // number 201 is expected for that marker.
        map.clickInfoWindow(map.getMarkers().get(0));
        host.waitUntil("checked in", () -> CheckInManager.getInstance().isCheckedIn(), 10000);
        assertEquals("201", CheckInManager.getInstance().getCheckedInStore().getStoreNo());
    }

    @Test
    public void optionsFilterByPrefectureAndFacilityAndKeepTheirState() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        server.reset();
        AppStart.Host host = new AppStart.Host();
        openLink(host, "uniqloapp://storelocator");
        host.waitUntil("stores", () -> storeList(host) != null && storeList(host).getChildCount() > 1, 30000);

        // The panel opens asynchronously, so the wait is for its prefecture button to exist.
        host.top().findViewById(R.id.optionTile).performClick();
        host.waitUntil("options", () -> host.top().findViewById(R.id.prefectureButton) != null, 10000);
        host.top().findViewById(R.id.prefectureButton).performClick();
        host.idleOnce();
        // The prefectures are the server's areas; pick Hamburg.
        androidx.appcompat.app.AlertDialog prefectures =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 1 of the prefecture dialog must be Hamburg; item 0 is not checked.
        android.widget.ListView names = prefectures.getListView();
        assertEquals("Hamburg", names.getAdapter().getItem(1).toString());
        shadowOf(names).performItemClick(1);
        host.idleOnce();
        ((android.widget.CheckBox) host.top().findViewById(R.id.kidsCheckBox)).setChecked(true);
        host.top().findViewById(R.id.searchButton).performClick();
        // Both the adapter count and the child count must be 1, so the wait lasts until the
        // filtered list is laid out, not only set.
        host.waitUntil("filtered", () -> storeList(host).getAdapter().getItemCount() == 1
                && storeList(host).getChildCount() == 1, 10000);
        assertEquals("Hamburg Mönckebergstraße", row(storeList(host), 0, R.id.storeNameText));
        assertEquals(1, smallMap(host).getMarkers().size());
        // Keeps the last search_stores request, or an empty string if there was none, so the check
        // reads the filtered search and not the first load.
        String search = server.getRequests().stream().filter(r -> r.contains("search_stores"))
                .reduce((first, second) -> second).orElse("");
        // The chosen area and the kids facility must both be in that one request.
        assertTrue(search, search.contains("area_code=02") && search.contains("facilities=kids"));

        // Closed and opened again, the panel shows the same choices.
        host.top().findViewById(R.id.backButton).performClick();
        host.idleOnce();
        host.top().findViewById(R.id.optionTile).performClick();
        host.waitUntil("options again", () -> host.top().findViewById(R.id.areaName) != null, 10000);
        // After closing and opening, the panel must show the area name and the checked box from
        // the earlier choice.
        assertEquals("Hamburg", ((TextView) host.top().findViewById(R.id.areaName)).getText().toString());
        assertTrue(((android.widget.CheckBox) host.top().findViewById(R.id.kidsCheckBox)).isChecked());
    }

    /** Distances come in km: under 1 km in metres, else in km with one decimal; no number shows "-". */
    @Test
    public void distanceShowsInMetresOrKilometres() {
        // Distances arrive as strings: 0.6 becomes 600 m, 12.34 becomes 12,3 km with one decimal,
        // and n/a, which is no number, shows a dash.
        StoreList.Result.Store near = new StoreList.Result.Store();
        near.store_name = "near";
        near.distance = "0.6";
        StoreList.Result.Store far = new StoreList.Result.Store();
        far.store_name = "far";
        far.distance = "12.34";
        StoreList.Result.Store unknown = new StoreList.Result.Store();
        unknown.store_name = "unknown";
        unknown.distance = "n/a";
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(new StoreAdapter(activity.getLayoutInflater(), java.util.Arrays.asList(near, far, unknown),
                true, null, new LatLng(0, 0), false));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its rows, so getChildAt finds them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("600 m", row(list, 0, R.id.distanceText));
        assertEquals("12,3 km", row(list, 1, R.id.distanceText));
        assertEquals("-", row(list, 2, R.id.distanceText));
    }

    /** A tile bound again to a store without category labels drops the labels of the one before. */
    @Test
    public void reusedTileShowsNoLabelsOfThePreviousStore() {
        StoreList.Result.Store labelled = new StoreList.Result.Store();
        labelled.store_name = "labelled";
        StoreList.Result.Store.CategoryLabel kids = new StoreList.Result.Store.CategoryLabel();
        kids.name = "Kids";
        labelled.category_label = new StoreList.Result.Store.CategoryLabel[] {kids};
        StoreList.Result.Store plain = new StoreList.Result.Store();
        plain.store_name = "plain";
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        StoreAdapter adapter = new StoreAdapter(activity.getLayoutInflater(), java.util.Arrays.asList(labelled, plain),
                false, null, new LatLng(0, 0), false);
        // One holder is made and bound twice, as a recycled tile is; the second bind to a store
        // without labels must clear the text the first bind set.
        StoreAdapter.StoreViewHolder tile = adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        TextView labels = ((RecyclerView.ViewHolder) tile).itemView.findViewById(R.id.categoryLabelText);
        adapter.onBindViewHolder(tile, 0);
        assertEquals("Kids", labels.getText().toString());
        adapter.onBindViewHolder(tile, 1);
        assertEquals("", labels.getText().toString());
    }

    /** The area list arrives after the panel opened: the prefecture list shows it; an unset area sends none. */
    @Test
    public void optionsUseTheAreaListThatArrivedAfterThePanelOpened() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        server.reset();
        // The first area-list request fails with 500, so the panel opens without an area list.
        server.failNext("read_area_list", 500);
        AppStart.Host host = new AppStart.Host();
        openLink(host, "uniqloapp://storelocator");
        host.waitUntil("stores", () -> storeList(host) != null && storeList(host).getChildCount() > 1, 30000);
        host.top().findViewById(R.id.optionTile).performClick();
        host.waitUntil("options", () -> host.top().findViewById(R.id.prefectureButton) != null, 10000);

        // No area (null, as the restore code takes it) searches without an area code.
        androidx.fragment.app.Fragment panel = ((StoreSearchActivity) host.top()).getSupportFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.relativeLayoutWrapper);
        ((SearchOptionStatus) panel.getArguments().getSerializable("searchOptionStatus")).area = null;
        // Only requests after this count are checked, so searches from the first load are ignored.
        int requests = server.getRequests().size();
        host.top().findViewById(R.id.searchButton).performClick();
        host.waitUntil("searched", () -> server.getRequests().stream().skip(requests)
                .anyMatch(r -> r.contains("search_stores")), 10000);
        // With the area null, none of the new requests may carry an area_code.
        assertTrue(server.getRequests().toString(), server.getRequests().stream().skip(requests)
                .noneMatch(r -> r.contains("area_code")));

        // The area list loads now, as on a slow network; the prefecture button lists it.
        com.dorritor.ja.catalogue.models.api.store.StoreModel.getInstance().readAreaList(body -> { });
        // Reads the area list again through StoreModel, as if it arrived late, and waits for its
        // cache; the panel that is already open must list it.
        host.waitUntil("areas", () -> com.dorritor.ja.catalogue.models.api.store.StoreModel.getInstance()
                .getCachedAreaList() != null, 10000);
        host.top().findViewById(R.id.prefectureButton).performClick();
        host.idleOnce();
        android.widget.ListView names = ((androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Hamburg", names.getAdapter().getItem(1).toString());
    }

    static GoogleMap smallMap(AppStart.Host host) {
        // The small map sits in the first fragment of the store search screen, found by
        // mapFragment in that fragment's child manager.
        return ((SupportMapFragment) ((StoreSearchActivity) host.top()).getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
    }

    /** The large map: StoreMapFragment's map, wherever the screen placed it. */
    static GoogleMap mapOf(StoreSearchMapActivity activity) {
        return find(activity.getSupportFragmentManager());
    }

    private static GoogleMap find(androidx.fragment.app.FragmentManager manager) {
        // Depth-first over each fragment and its child manager; a StoreMapFragment with a null map
        // lets the search go on, and the first non-null map wins.
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            GoogleMap map = f instanceof StoreMapFragment ? ((StoreMapFragment) f).getMap()
                    : find(f.getChildFragmentManager());
            if (map != null) {
                return map;
            }
        }
        return null;
    }
}
