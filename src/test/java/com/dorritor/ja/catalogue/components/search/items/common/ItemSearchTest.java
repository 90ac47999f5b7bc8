/*
 * Drives item search and favourites through the app's link handling against the local server, and
 * checks a few sorting, picker and pager rules without a screen. open resets the server, sets the
 * page size to two, checks out of any store and launches. It then waits for startup and the tab
 * navigator, counts searches made so far, hands the link to the navigator and waits for the target
 * activity. Helpers find the ListView in a view tree and lay it out so that reaching the end of
 * the list asks for the next page. Others read counts and names, the URL of a shown web page, and
 * the server's request log, so the tests can check both what is shown and what was requested.
 */
package com.dorritor.ja.catalogue.components.search.items.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.check_in.CheckInManager;
import com.dorritor.ja.catalogue.components.check_in.CheckInStore;
import com.dorritor.ja.catalogue.components.collection.BindingListAdapter;
import com.dorritor.ja.catalogue.components.collection.FavoriteActivity;
import com.dorritor.ja.catalogue.components.collection.FavoritesPager;
import com.dorritor.ja.catalogue.components.collection.favorite_item.FavoriteItemFragment;
import com.dorritor.ja.catalogue.components.collection.favorite_store.FavoriteStoreFragment;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.components.search.items.tiles.ItemInfo;
import com.dorritor.ja.catalogue.components.search.items.tiles.SearchItemAdapter;
import com.dorritor.ja.catalogue.components.search.items.tiles.SearchItemList;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.dorritor.shop.catalogue.components.search.items.ItemColor;
import com.dorritor.shop.catalogue.components.search.items.ItemPicker;
import com.dorritor.shop.catalogue.components.search.items.ItemSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localapi.LocalApiServer;

/** Item search and favourites through their links, against the local server, and rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ItemSearchTest {

    /**
     * Set by open and used by every test for waits and for starting activities.
     */
    private AppStart.Host host;
    /**
     * Searches made before the link is handled, so a test can tell whether the link itself
     * searched.
     */
    private int searchesBeforeLink;

    /** Starts the app with pages of two entries, then follows link. */
    private FragmentActivity open(String link, Class<? extends Activity> screen) throws Exception {
        LocalApiServer.start().reset();
        // Two entries per page: a result of 10 items takes five requests, starting at 0, 2, 4, 6
        // and 8.
        LocalApiServer.get().setStart("api_limit_count", "2");
        // Being checked in also changes the sort choices, as priceSortsOnlyWhenNotCheckedIn shows.
        CheckInManager.getInstance().checkOut(); // static: another test may have checked in
        host = new AppStart.Host();
        host.launch();
        // The link is handed over only when start data is cached, startup is complete and the tab
        // navigator exists.
        host.waitUntil("start", () -> host.top() instanceof MainActivity
                && MobileAppModel.getInstance().getCachedStart() != null
                && StartupManager.isStartupComplete()
                && ((BaseActivity) host.top()).getNavigator().findTabFragmentManager() != null, 30000);
        searchesBeforeLink = requests("search_items").size();
        ((BaseActivity) host.top()).getNavigator().handleUri(Uri.parse(link));
        host.waitUntil(screen.getSimpleName(), () -> screen.isInstance(host.top()), 10000);
        return (FragmentActivity) host.top();
    }

    /**
     * Depth-first: returns the first ListView in tree order, or null when the tree has none.
     */
    private static ListView find(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the list out, which is how a scroll reaching the end asks for the next page. */
    private static ListView layout(ListView list) {
        // Measures with unspecified specs, then lays out in a fixed 480 by 4000 box, tall enough
        // to show every row and so reach the end.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The laid-out list of the favourites page of that class, or null. */
    private static ListView page(FragmentActivity activity, Class<? extends Fragment> type) {
        // Pages are child fragments of the activity's fragments, so the search goes one level
        // down.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // A page whose view is not yet created is skipped, so the result is null until it
                // exists.
                if (type.isInstance(f) && f.getView() != null) return layout(find(f.getView()));
            }
        }
        return null;
    }

    private static int count(ListView list) {
        // -1 stands for no list or no adapter yet, so a wait for a count of 0 cannot pass too
        // early.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to ResultItem, so this helper is used on search lists
            // only.
            names.add(((SearchItemList.ResultItem) list.getAdapter().getItem(i)).item.name);
        }
        return names;
    }

    /** The URL of the web page shown in activity (pushed into it or in its own activity), or "". */
    private static String pageUrl(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && f.getArguments() != null) {
                // The first WebViewFragment with arguments wins; a missing "scheme:url" key gives
                // "".
                return f.getArguments().getString("scheme:url", "");
            }
        }
        return "";
    }

    private List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String request : LocalApiServer.get().getRequests()) {
            // A plain substring match, so "q=e450" finds every request carrying that query,
            // whatever the path.
            if (request.contains(path)) found.add(request);
        }
        return found;
    }

    @Test
    public void itemSearchLinkShowsSortsPagesAndOpens() throws Exception {
        FragmentActivity activity = open("uniqloapp://itemsearch?q=e450&transition=modal", ItemSearchActivity.class);
        Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.mainContents);
        ListView list = find(results.getView());
        host.waitUntil("first page", () -> list.getAdapter().getCount() >= 2, 10000);
        // The total comes from the server (10), not from the two rows loaded so far.
        assertEquals("10 Artikel", ((TextView) results.getView().findViewById(R.id.resultMessageText)).getText().toString());
        // Each layout reaches the end of the list and asks for one more page, so five pages of two
        // make 10.
        host.waitUntil("next pages", () -> layout(list).getAdapter().getCount() == 10, 10000);
        // start counts entries already read: the second request for the query begins at 2.
        assertTrue(requests("q=e450").toString(), requests("q=e450").get(1).contains("start=2"));

        // sort by price, ascending: the search starts again from the first item
        ((TextView) results.getView().findViewById(R.id.textView)).performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the sort sheet is price ascending, as the comment above says.
        sheet.getListView().performItemClick(null, 2, 2);
        host.waitUntil("sorted", () -> list.getAdapter().getCount() > 0
                && names(list).get(0).equals("Socks, pack of three"), 10000);
        // A new sort reads from start=0 again with the same limit of 2.
        assertTrue(requests("sort=price").get(0).contains("start=0&limit=2&q=e450&sort=price&order=asc"));
        host.waitUntil("sorted pages", () -> layout(list).getAdapter().getCount() == 10, 10000);
        assertEquals("Kids fleece jacket", names(list).get(1));
        // limited offers show their price as the other tiles do
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String price = new ItemInfo((SearchItemList.ResultItem) list.getAdapter().getItem(i)).getPriceText();
            // Limited offers included, each price is "€", spaces, then digits.
            assertTrue(price, price.matches("€ +\\d+"));
        }

        // the heart marks the item as a favourite on the server
        SearchItemList.ResultItem first = (SearchItemList.ResultItem) list.getAdapter().getItem(0);
        list.getChildAt(0).findViewById(R.id.favoriteButton).performClick();
        // A favourite item is named by online ID, a hyphen and the colour code of its default SKU.
        String id = first.item.onlineID + "-" + first.item.getDefaultSKUObject().colorCode;
        host.waitUntil("favourite", () -> LocalApiServer.get().getFavorites("item").contains(id), 10000);
        // The server marks it first; the tile's flag then follows.
        host.waitUntil("heart", () -> first.favorite, 10000);
        list.getChildAt(0).findViewById(R.id.favoriteButton).performClick();
        // A second tap clears both the flag and the server entry.
        host.waitUntil("unmarked", () -> !first.favorite && !LocalApiServer.get().getFavorites("item").contains(id), 10000);

        // a tap opens the item's page
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitUntil("item page", () -> pageUrl(host.top()).contains("product=E450501"), 10000);
    }

    @Test
    public void sortChosenWhileAPageLoadsShowsOnlyThatSort() throws Exception {
        FragmentActivity activity = open("uniqloapp://itemsearch?q=e450&transition=modal", ItemSearchActivity.class);
        Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.mainContents);
        ListView list = find(results.getView());
        host.waitUntil("first page", () -> list.getAdapter().getCount() == 2, 10000);
        // Counted before, so the wait below can ask for exactly two more reads: the next page and
        // the sorted first page.
        int readsBefore = requests("read_items").size();

        // the end of the list asks for the next page; before it is answered, sort by price
        layout(list);
        ((TextView) results.getView().findViewById(R.id.textView)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The extra idle passes give a late answer to the unsorted page time to land, which would
        // show up in the list.
        host.waitUntil("both answered", () -> requests("read_items").size() == readsBefore + 2
                && names(list).contains("Socks, pack of three"), 10000);
        for (int i = 0; i < 25; i++) {
            host.idleOnce();
        }
        // The unsorted second page was asked for exactly once, and its items never reached the
        // list: only the two sorted items remain.
        assertEquals(requests("q=e450").toString(), 1, requests("start=2&limit=2&q=e450").size());
        assertEquals(Arrays.asList("Socks, pack of three", "Kids fleece jacket"), names(list));
    }

    @Test
    public void itemsWithoutOnlineIdDoNotShiftTheNextPage() throws Exception {
        // "Gift card" comes first and has no online ID: the first page of two shows one item
        FragmentActivity activity = open("uniqloapp://itemsearch?q=gift&transition=modal", ItemSearchActivity.class);
        Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.mainContents);
        ListView list = find(results.getView());
        host.waitUntil("first page", () -> list.getAdapter().getCount() >= 1, 10000);
        // Paging counts server entries, not shown rows: one row was shown, yet the next request
        // starts at 2, so nothing is read twice.
        host.waitUntil("next page", () -> layout(list).getAdapter().getCount() >= 2, 10000);
        assertTrue(requests("q=gift").toString(), requests("q=gift").get(1).contains("start=2"));
        // The gift card has no online ID and is left out; the two shown items come from the first
        // and second pages.
        assertEquals(Arrays.asList("Gift box", "Gift wrap"), names(list));
    }

    @Test
    public void searchWithoutWordOrResultsShowsNothing() throws Exception {
        FragmentActivity activity = open("uniqloapp://itemsearch?transition=modal", ItemSearchActivity.class);
        // With no search word the empty fragment is shown and no search request is made beyond
        // those at startup.
        host.settle(activity, 2000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContents) instanceof EmptyResultsFragment);
        assertEquals(searchesBeforeLink, requests("search_items").size());

        // the link's sort, when offered, is the one used
        ((BaseActivity) activity).getNavigator().handleUri(
                Uri.parse("uniqloapp://itemsearch?q=zzz&sort=salesstart&order=desc&transition=modal"));
        // The second link opens a new ItemSearchActivity rather than reusing the first one.
        host.waitUntil("second search", () -> host.top() != activity && host.top() instanceof ItemSearchActivity, 10000);
        Fragment results = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mainContents);
        host.waitUntil("no results", () -> "0 Artikel".contentEquals(
                ((TextView) results.getView().findViewById(R.id.resultMessageText)).getText()), 10000);
        assertEquals(0, find(results.getView()).getAdapter().getCount());
        // The link's sort and order go into the request unchanged.
        assertTrue(requests("q=zzz").get(0).contains("sort=salesstart&order=desc"));

        // started without any extras, the screen shows no results too
        Activity plain = host.start(new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class));
        // An ItemSearchActivity started with no extras at all must also end up on the empty
        // fragment.
        host.settle(plain, 1000);
        assertTrue(((FragmentActivity) plain).getSupportFragmentManager().findFragmentById(R.id.mainContents)
                instanceof EmptyResultsFragment);
    }

    @Test
    public void resultsPushedInATabAreOpaqueAndShowTheLinksSort() throws Exception {
        // With a push transition the results stay inside main's navigator, so open waits for
        // MainActivity.
        FragmentActivity main = open("uniqloapp://itemsearch?q=e450&sort=price&order=desc&transition=push", MainActivity.class);
        host.waitUntil("results", () -> ((BaseActivity) main).getNavigator().getCurrentActivityFragment()
                instanceof ItemResultsFragment, 10000);
        android.view.View results = ((BaseActivity) main).getNavigator().getCurrentActivityFragment().getView();
        // The pushed page draws an opaque background over the tab beneath it.
        assertEquals(PixelFormat.OPAQUE, results.getBackground().getOpacity());
        // The sort label shows the link's price, descending.
        assertEquals("Preis absteigend", ((TextView) results.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void priceSortsOnlyWhenNotCheckedIn() {
        CheckInManager.getInstance().checkOut();
        SearchItemList list = new SearchItemList();
        SearchItemAdapter adapter = new SearchItemAdapter(RuntimeEnvironment.getApplication(), list);
        // setup is given nulls apart from the adapter and the word; only the sort choices are
        // read.
        list.setup(null, adapter, "shirt", null);
        assertEquals(4, list.getSortDisplayArray().length);
        Bundle store = new Bundle();
        store.putString("scheme:store_no", "101");
        CheckInManager.getInstance().checkIn(CheckInStore.createFrom(store, "scheme:"));
        try {
            list.setup(null, adapter, "shirt", null);
            // Checking in drops two choices (4 to 2), the price sorts, as the test name says.
            assertEquals(2, list.getSortDisplayArray().length);
        } finally {
            // Check-in state is static, so it is reset even when the assertion fails.
            CheckInManager.getInstance().checkOut();
        }
    }

    @Test
    public void pdpTypeOfALinkWithoutValueIsEc() {
        SearchItemList list = new SearchItemList();
        // A link with no kind gives "ec"; otherwise the kind value is used, as in "catalog".
        list.setPDPTypeKeywordWithLink("uniqloapp://itemsearch");
        assertEquals("ec", list.getPDPTypeKeyword());
        list.setPDPTypeKeywordWithLink("uniqloapp://itemsearch?kind=catalog");
        assertEquals("catalog", list.getPDPTypeKeyword());
    }

    private static Map<String, String> labels(String... codes) {
        Map<String, String> labels = new HashMap<>();
        for (String code : codes) {
            // Each code gets the label "swatch-" plus the code, so "07" maps to "swatch-07".
            labels.put(code, "swatch-" + code);
        }
        return labels;
    }

    /** A picker used again lists only codes of its new labels, each with its label. */
    @Test
    public void pickerUsedAgainListsOnlyTheNewCodes() {
        ItemPicker picker = new ItemPicker();
        picker.setLabels(labels("01", "07", "10", "11", "12", "13", "14", "15", "16"));
        assertEquals("07", picker.selectItems()[0].code); // the highest of two 0-9 codes leads
        Map<String, String> second = labels("20", "21", "22", "23", "24", "25", "26", "27", "28");
        // No code is shared with the first set, so any code left over from it fails the loop.
        picker.setLabels(second);
        for (ItemColor color : picker.selectItems()) {
            assertTrue(color.code, second.containsKey(color.code));
        }
    }

    /** A favourites pager of no screen, to read its request modes and to serialize. */
    static final class RulesPager extends FavoritesPager<Favorites, BindingListAdapter<?, ?>> {
        /**
         * Every screen hook is empty or returns null, so only the pager's own mode and busy logic
         * runs.
         */
        @Override
        protected Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry) {
            return null;
        }

        @Override
        protected void readFavorites(@NonNull ViewDataBinding binding, boolean needSummary, boolean next, int requestMode) {
        }

        @Override
        protected void updateFavoriteStatus() {
        }

        @Override
        protected void updateScreen(@NonNull ViewDataBinding binding) {
        }

        /** The mode for a request after the first load. */
        int modeAfterLoad(int requestId) {
            // Sets the inherited total to 0, then returns the mode updateRequestMode gives for
            // requestId.
            mTotal = 0;
            return updateRequestMode(requestId);
        }

        void busy(boolean isBusy) {
            // Makes the protected setBusy reachable from the test.
            setBusy(isBusy);
        }
    }

    @Test
    public void favouritesPagerSerializesAndAsksForAnUpdateCheck() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization: the pager has to be serializable and come back
        // as a RulesPager.
        new ObjectOutputStream(bytes).writeObject(new RulesPager());
        RulesPager pager = (RulesPager) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Busy is set and cleared on the copy to show it still works after deserializing.
        pager.busy(true);
        pager.busy(false);

        // a read was asked for (1); an update check (2) after the load is a read plus that check (3)
        assertEquals(3, pager.modeAfterLoad(2));
    }

    @Test
    public void favouritesShowPagesOpenAndRemove() throws Exception {
        // the link's page: stores
        FragmentActivity activity = open("uniqloapp://favorite_tab?menu=3", FavoriteActivity.class);
        // The link's menu=3 lands on index 2, the stores page, so the menu value counts from 1.
        ViewPager pager = activity.findViewById(R.id.tabPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Artikel", pager.getAdapter().getPageTitle(0).toString());
        assertEquals(2, pager.getCurrentItem());
        // The server holds one favourite store at the start.
        host.waitUntil("stores", () -> count(page(activity, FavoriteStoreFragment.class)) == 1, 10000);
        assertEquals("Favoriten", ((BaseActivity) activity).getTitleView().getText().toString());

        // items: read two at a time, the next page on scroll
        pager.setCurrentItem(0, false);
        // Three favourite items read two at a time: the first page brings two and the page asked
        // on layout brings one.
        host.waitUntil("items", () -> count(page(activity, FavoriteItemFragment.class)) == 3, 10000);
        ListView items = page(activity, FavoriteItemFragment.class);
        assertEquals("Favoriten", ((BaseActivity) activity).getTitleView().getText().toString());
        // The second read carries since_timestamp, unlike the first.
        assertTrue(requests("read_favorite_items").get(1).contains("since_timestamp="));

        // the heart removes the favourite on the server and from the list
        items.getChildAt(0).findViewById(R.id.favoriteButton).performClick();
        // Removing one leaves two on the server and two rows once the list is laid out again.
        host.waitUntil("removed", () -> LocalApiServer.get().getFavorites("item").size() == 2
                && layout(items).getAdapter().getCount() == 2, 10000);

        // a tap opens the item's page
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Favourite items open the web item page, the same way search results do.
        host.waitUntil("item page", () -> pageUrl(host.top()).contains("/web/item?product="), 10000);
    }
}
