/*
 * Holds three lazily built, read-only lookup tables for screen routing behind one eagerly created
 * instance. Each getter builds its table on first call under the instance lock, wraps it
 * unmodifiable, and returns that same map until clearAll nulls the field. The next call then
 * builds a fresh map with identical contents. The scheme table keeps its listed order; the other
 * two have no defined order. No getter reads another table, so they may be called in any order.
 */
package com.dorritor.catalogue.presentation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dorritor.app.catalogue.components.axes.settings.SettingsFragment;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.components.search.store.StoreSearchActivity;
import com.dorritor.catalogue.components.search.store.StoreSearchFragment;
import com.dorritor.catalogue.components.search.store.StoreSearchMapActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponBarcodeActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponDetailsActivity;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponFragment;
import com.dorritor.ja.catalogue.components.axes.message.MessageActivity;
import com.dorritor.ja.catalogue.components.axes.message.MessageFragment;
import com.dorritor.ja.catalogue.components.check_in.CheckInActivity;
import com.dorritor.ja.catalogue.components.check_in.CheckInFragment;
import com.dorritor.ja.catalogue.components.collection.FavoriteActivity;
import com.dorritor.ja.catalogue.components.collection.favorite_item.FavoriteItemFragment;
import com.dorritor.ja.catalogue.components.collection.favorite_store.FavoriteStoreFragment;
import com.dorritor.ja.catalogue.components.collection.favorite_style.FavoriteStyleFragment;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementActivity;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementFragment;
import com.dorritor.ja.catalogue.components.limited_webview.login.LoginActivity;
import com.dorritor.ja.catalogue.components.limited_webview.tutorial.TutorialActivity;
import com.dorritor.ja.catalogue.components.re_agreement.ReAgreementActivity;
import com.dorritor.ja.catalogue.components.search.items.common.EmptyResultsFragment;
import com.dorritor.ja.catalogue.components.tabs.store.StoreActivity;
import com.dorritor.ja.catalogue.components.tabs.store.StoreTabFragment;
import com.dorritor.ja.catalogue.components.store_detail.StoreDetailFragment;
import com.dorritor.ja.catalogue.models.schemes.AgreementSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.CheckInSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.CouponBarcodeSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.CouponDetailsSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.CouponSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.FavoriteTabSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.ItemSearchSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.MessageSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.SettingsSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.StoreLocatorSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.StoreSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.StoreDetailSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.TabSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.WebPageSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.shop.catalogue.components.search.items.ItemSearchActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The routing table TransitionManager reads: each scheme handler with the activity its modal
 * transition starts (null: the host has no modal screen), each activity with its request code,
 * and each host with the fragment a push shows. The maps are built on first use and rebuilt after
 * clearAll().
 */
public final class ActivityRegistry {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ActivityRegistry sInstance = new ActivityRegistry();

    /**
     * Each table field is null until its getter first runs, and null again after clearAll. All
     * reads and writes happen in synchronized methods, so concurrent first callers see a single
     * built table.
     */
    private Map<Class<? extends WebSchemeHandler>, Class<? extends BaseActivity>> schemeHandlerClasses;
    private Map<Class<? extends Activity>, Integer> requestCodes;
    /**
     * Keyed by plain route names rather than classes; a name missing here makes get return null.
     */
    private Map<String, Class<?>> fragmentClasses;

    /**
     * Private, so sInstance is the only instance and therefore the only lock.
     */
    private ActivityRegistry() {
    }

    @NonNull
    public static ActivityRegistry getInstance() {
        return sInstance;
    }

    @NonNull
    public synchronized Map<Class<? extends WebSchemeHandler>, Class<? extends BaseActivity>> getSchemeHandlerClasses() {
        if (schemeHandlerClasses == null) {
            // A LinkedHashMap, so iterating the result yields handlers in the order they are put
            // below; moving a line changes that order.
            Map<Class<? extends WebSchemeHandler>, Class<? extends BaseActivity>> map = new LinkedHashMap<>();
            map.put(WebPageSchemeHandler.class, WebViewContainerActivity.class);
            map.put(AgreementSchemeHandler.class, AgreementActivity.class);
            map.put(MessageSchemeHandler.class, MessageActivity.class);
            map.put(CheckInSchemeHandler.class, CheckInActivity.class);
            map.put(StoreLocatorSchemeHandler.class, StoreSearchActivity.class);
            map.put(StoreSchemeHandler.class, StoreActivity.class);
            // The null value is stored on purpose. get returns null both for this key and for an
            // unknown handler, so only containsKey tells a registered handler with no modal
            // activity from an unregistered one.
            map.put(StoreDetailSchemeHandler.class, null);
            map.put(ItemSearchSchemeHandler.class, ItemSearchActivity.class);
            map.put(FavoriteTabSchemeHandler.class, FavoriteActivity.class);
            map.put(CouponSchemeHandler.class, CouponActivity.class);
            map.put(CouponDetailsSchemeHandler.class, CouponDetailsActivity.class);
            map.put(CouponBarcodeSchemeHandler.class, CouponBarcodeActivity.class);
            map.put(SettingsSchemeHandler.class, null);
            // Tab1 to Tab6 are separate nested classes, so each is its own key, and each maps to
            // null.
            map.put(TabSchemeHandler.Tab1.class, null);
            map.put(TabSchemeHandler.Tab2.class, null);
            map.put(TabSchemeHandler.Tab3.class, null);
            map.put(TabSchemeHandler.Tab4.class, null);
            map.put(TabSchemeHandler.Tab5.class, null);
            map.put(TabSchemeHandler.Tab6.class, null);
            // Because of the unmodifiable wrapper, put or remove on the returned map throws
            // UnsupportedOperationException.
            schemeHandlerClasses = Collections.unmodifiableMap(map);
        }
        return schemeHandlerClasses;
    }

    @NonNull
    public synchronized Map<Class<? extends Activity>, Integer> getRequestCodes() {
        if (requestCodes == null) {
            Map<Class<? extends Activity>, Integer> map = new HashMap<>();
            // Array position sets the code: MainActivity gets 1, WebViewContainerActivity 2, and
            // so on up to CouponActivity at 16. Inserting or reordering entries renumbers every
            // later activity.
            Class<?>[] activities = {
                    MainActivity.class, WebViewContainerActivity.class, AgreementActivity.class,
                    MessageActivity.class, CheckInActivity.class, StoreSearchActivity.class,
                    StoreSearchMapActivity.class, StoreActivity.class, ItemSearchActivity.class,
                    FavoriteActivity.class, TutorialActivity.class, LoginActivity.class,
                    ReAgreementActivity.class, CouponDetailsActivity.class, CouponBarcodeActivity.class,
                    CouponActivity.class,
            };
            // Codes start at 1, so 0 never appears as a value.
            int code = 1;
            for (Class<?> klass : activities) {
                // asSubclass throws ClassCastException if a listed class is not an Activity, which
                // fails the getRequestCodes call. A class listed twice keeps its later code and
                // leaves a gap.
                map.put(klass.asSubclass(Activity.class), code++);
            }
            requestCodes = Collections.unmodifiableMap(map);
        }
        return requestCodes;
    }

    @NonNull
    public synchronized Map<String, Class<?>> getFragmentClasses() {
        if (fragmentClasses == null) {
            // A plain HashMap, so iteration order is unspecified; callers look entries up by name.
            Map<String, Class<?>> map = new HashMap<>();
            map.put("web", WebViewFragment.class);
            map.put("agreement", AgreementFragment.class);
            map.put("message", MessageFragment.class);
            map.put("checkin", CheckInFragment.class);
            map.put("storelocator", StoreSearchFragment.class);
            map.put("store", StoreTabFragment.class);
            map.put("store_detail", StoreDetailFragment.class);
            map.put("itemsearch", EmptyResultsFragment.class);
            map.put("coupons", CouponFragment.class);
            map.put("settings", SettingsFragment.class);
            map.put("favorite_items", FavoriteItemFragment.class);
            map.put("favorite_styles", FavoriteStyleFragment.class);
            map.put("favorite_stores", FavoriteStoreFragment.class);
            fragmentClasses = Collections.unmodifiableMap(map);
        }
        return fragmentClasses;
    }

    /** Drops the tables; they are built again on the next access. */
    public synchronized void clearAll() {
        schemeHandlerClasses = null;
        requestCodes = null;
        fragmentClasses = null;
    }
}
