/*
 * Central navigation controller for one activity. handleUri screens incoming app-scheme URIs and
 * passes them to WebSchemeHandler instances, which the constructor builds reflectively from
 * ActivityRegistry, or opens them as external intents. Fragment push, replace, lookup and back
 * navigation go to the FragmentManager registered for the current tab's container, falling back to
 * the activity's manager. The activity, managers, tab host, pagers and listeners are held through
 * weak references. bindTabHost must run before the tab-index methods that read tabIds.
 * showPendingDialog and releaseController pair up to dismiss a progress dialog from a background
 * thread once it is attached.
 */
package com.dorritor.catalogue.presentation;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.TabHost;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.catalogue.TabSetup;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DeviceInfo;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.components.common.ReloadHelper;
import com.dorritor.ja.catalogue.components.re_agreement.ReAgreementActivity;
import com.dorritor.ja.catalogue.components.search.items.tiles.ItemResultsFactory;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.error_handler.ErrorMessageDialog;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.dialogs.AlertDialogFragment;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.dialogs.ProgressDialog;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageFragment;
import com.dorritor.ja.catalogue.fragments.linkage.ScreenChecker;
import com.dorritor.ja.catalogue.ui.pager.PageAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TransitionManager {

    /**
     * Keyed by container resource id. Each value pairs a tab id with a weak reference to that
     * tab's FragmentManager. Entries are filled by registerTabFragmentManager and searched by tab
     * id in findTabFragmentManager and getTabFragmentManagerOrDefault.
     */
    private final SparseArray<Pair<Integer, WeakReference<FragmentManager>>> pagerFragmentManagers
            = new SparseArray<>();
    /**
     * Application context used to start intents, so launching does not depend on the activity
     * still being alive. Because it is not an activity context, the intents started through it
     * carry FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context appContext;
    private final WeakReference<BaseActivity> activityRef;
    /**
     * Keyed by the tab id strings given to bindTabHost. Tab indexes are turned into these keys
     * through tabIds.
     */
    private final Map<String, WeakReference<ViewPager>> pagers = new HashMap<>();
    /**
     * Keyed by each handler's getHost(). A host that appears twice in the registry keeps only the
     * last handler built.
     */
    private final Map<String, WebSchemeHandler> schemeHandlers = new HashMap<>();
    /**
     * Only hosts whose registry entry names an activity class are stored.
     * startActivityFromSchemeWithAnimation returns without doing anything for any other host.
     */
    private final Map<String, Class<? extends BaseActivity>> schemeActivities = new HashMap<>();
    /**
     * Looked up by getRequestCode, which throws an Error for a class that is not present here.
     */
    private final Map<Class<? extends Activity>, Integer> activityRequestCodes;
    /**
     * Copy-on-write, so the dispatcher and removeTabChangeListener iterate over a snapshot while
     * entries are added or removed.
     */
    private final List<WeakReference<TabHost.OnTabChangeListener>> tabChangeListeners
            = new CopyOnWriteArrayList<>();
    private final WeakReference<FragmentManager> fragmentManagerRef;
    /**
     * Stays null until bindTabHost runs. selectPageInTab and getPageIndexForTab index it without a
     * null check.
     */
    private String[] tabIds;
    /**
     * Used as a weak set; the values are always null. An entry leaves when its dialog is dismissed
     * through the wrapped listener, or when the dialog is garbage collected.
     */
    private WeakHashMap<DialogHelper, Void> dialogs = new WeakHashMap<>();
    /**
     * Held strongly so that registerTabFragmentManager can add every known listener to tab
     * managers that are registered later.
     */
    private final List<FragmentManager.OnBackStackChangedListener> backStackListeners = new ArrayList<>();
    private WeakReference<TabHost> tabHostRef;
    /**
     * Read and written only inside the synchronized showPendingDialog and releaseController.
     */
    private WeakReference<ProgressDialog> pendingDialogRef;

    /**
     * Static and mutable. getTabIdForIndex returns these values, and they are compared against the
     * tab ids stored in pagerFragmentManagers. timelineTabId starts at 0.
     */
    public static int timelineTabId;
    public static int memberTabId = 1;
    public static int storeTabId = 2;
    public static int itemSearchTabId = 3;
    public static int storeLocatorTabId = 4;
    public static int catalogTabId = 5;

    /**
     * The single listener installed on the TabHost. It fans each tab change out to every listener
     * that is still reachable. Cleared references are skipped but stay in the list.
     */
    private final TabHost.OnTabChangeListener tabChangeDispatcher = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
            for (WeakReference<TabHost.OnTabChangeListener> ref: tabChangeListeners) {
                TabHost.OnTabChangeListener listener = ref.get();
                if (listener != null) {
                    listener.onTabChanged(tabId);
                }
            }
        }
    };

    /**
     * Matches on scheme and host only, so any path or query is accepted. It calls equals on the
     * URI's own scheme and host, which handleUri has already checked for null.
     */
    private boolean isContactEmailUri(Uri uri) {
        Uri contactEmailUri = Uri.parse("uniqloapp://contact_email");
        return uri.getScheme().equals(contactEmailUri.getScheme()) && uri.getHost().equals(contactEmailUri.getHost());
    }

    /**
     * While the re-agreement screen is the current activity, handleUri drops every URI.
     */
    private boolean isReAgreementActive() {
        BaseActivity activity = activityRef.get();
        return activity instanceof ReAgreementActivity;
    }

    /**
     * Only http or https URIs whose browser_flg query parameter is exactly "1" qualify. For
     * example, an https URI with browser_flg=1 returns true, while the same URI with
     * browser_flg=0, or with no browser_flg, returns false.
     */
    public static boolean isExternalBrowserUri(@NonNull Uri uri) {
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && "1".equals(uri.getQueryParameter("browser_flg"));
    }

    /**
     * A URI is ignored when the cart session disallows it, when no start data is cached, or when
     * its host is the check-in host and store_checkin_available is anything other than 1.
     * Returning true on missing start data also ensures that later steps in handleUri, such as
     * sendContactEmail, run with start data present.
     */
    private boolean shouldIgnoreUri(@NonNull Uri uri) {
        if (!CartSession.getInstance().isAllowed(uri)) {
            return true;
        }

        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) return true;

        Uri checkInUri = Uri.parse("uniqloapp://checkin");
        return checkInUri.getHost().equals(uri.getHost()) &&
                start.getInt("store_checkin_available") != 1;
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps. The recipient extra is
     * added only when an address is present, while the subject and body are always put, even when
     * null. When no app matches, the failure is logged at info level and not thrown.
     */
    private void sendMail(
            @Nullable String mailAddress,
            @Nullable String subject,
            @Nullable String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(mailAddress)) {
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{mailAddress});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String logMsg = "not found matched activity. mail:"
                    + mailAddress
                    + " + subject:"
                    + subject
                    + " body:"
                    + body;
            Logger.logInfo("TransitionManager", logMsg);
        }
    }

    /**
     * Sends a local "page_selected" broadcast carrying the position. When a pager is given, it
     * also copies in the arguments that the PageAdapter stores for the pager's current item. That
     * item is not necessarily the position argument. The adapter must be a PageAdapter, or the
     * cast fails.
     */
    private void broadcastPageSelected(@Nullable ViewPager viewPager, int position) {
        Intent intent = new Intent("page_selected");
        intent.putExtra("position", position);
        if (viewPager != null) {
            PageAdapter adapter = (PageAdapter) viewPager.getAdapter();
            Bundle extras = adapter.getPageArguments(viewPager.getCurrentItem());
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.sendBroadcast(intent);
    }

    /**
     * Fills the body template with, in order, member id, device type, OS version, device model and
     * app version, so the template's format specifiers must follow that order. The cached start is
     * dereferenced without a check; its only caller, handleUri, has already ruled out a null start
     * through shouldIgnoreUri.
     */
    private void sendContactEmail() {
        Start start = MobileAppModel.getInstance().getCachedStart();
        BaseBindingResources res
                = new BaseBindingResources();
        AppPreferences prefs = new AppPreferences(getContext());
        String mailAddress = start.get("contact_mail");
        String subject = res.settings_contact_mail_subject;
        String bodyTemplate = res.settings_contact_mail_body;
        Formatter formatter = new Formatter();
        formatter.format(bodyTemplate,
                prefs.getMemberId(),
                DeviceInfo.getDeviceType(),
                DeviceInfo.getOsVersion(),
                DeviceInfo.getDeviceModelName(),
                DeviceInfo.getAppVersionName(getContext()));
        sendMail(mailAddress, subject, formatter.toString());
    }

    /**
     * The url argument is compared with each configured URL's host. Cached start keys are 1-based:
     * tabN_label ends the scan, tabN_url matches a whole tab, and tabN_menuM_url matches a menu
     * within it. The result is 0-based. For example, a match on tab2_menu3_url returns (1, 2) and
     * a match on tab2_url returns (1, -1). Favorite menus return (Integer.MAX_VALUE, menu), and no
     * match returns (-1, -1). The cached start must be non-null.
     */
    @NonNull
    public static Pair<Integer, Integer> findTabPosition(@NonNull String url) {
        Start start = MobileAppModel.getInstance().getCachedStart();
        int tabIndex = 1;
        for (; start.get("tab" + tabIndex + "_label") != null; tabIndex++) {
            String tabUrl = start.get("tab" + tabIndex + "_url");
            if (tabUrl != null && Uri.parse(tabUrl).getHost().equals(url)) {
                // The index is decremented and returned immediately, so the loop never continues
                // with the shifted value.
                tabIndex--;  // change to 0 origin
                return Pair.create(tabIndex, -1);
            }
            for (int menuIndex = 1; start.get("tab" + tabIndex + "_menu" + menuIndex + "_url") != null; menuIndex++) {
                String menuUrl = start.get("tab" + tabIndex + "_menu" + menuIndex + "_url");
                if (Uri.parse(menuUrl).getHost().equals(url)) {
                    tabIndex--;  // change to 0 origin
                    menuIndex--;  // change to 0 origin
                    return Pair.create(tabIndex, menuIndex);
                }
            }
        }

        // Favorite menus are scanned separately and stop at the first missing label or URL. For
        // example, if favorite_tab_menu1 matches, the result is (MAX_VALUE, 0).
        for (int menuIndex = 1;; menuIndex++) {
            if (start.get("favorite_tab_menu" + menuIndex + "_label") == null) {
                break;
            }
            String urlTarget = start.get("favorite_tab_menu" + menuIndex + "_url");
            if (urlTarget == null) break;
            if (Uri.parse(urlTarget).getHost().equals(url)) {
                return Pair.create(Integer.MAX_VALUE, menuIndex - 1);
            }
        }

        return Pair.create(-1, -1);
    }

    /**
     * Every registered handler class must declare a public constructor that takes an Activity. Any
     * reflection failure is rethrown as an Error, so a misregistered handler fails when this
     * object is created and not later, when a URI arrives. The fragment manager is stored last and
     * weakly.
     */
    public TransitionManager(
            @NonNull BaseActivity activity,
            @NonNull FragmentManager fragmentManager) {

        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
        Map<Class<? extends WebSchemeHandler>, Class<? extends BaseActivity>> schemeMap
                = ActivityRegistry.getInstance().getSchemeHandlerClasses();
        activityRequestCodes = ActivityRegistry.getInstance().getRequestCodes();
        for (Map.Entry<Class<? extends WebSchemeHandler>, Class<? extends BaseActivity>> entry: schemeMap.entrySet()) {
            WebSchemeHandler handler = null;
            try {
                Class<? extends WebSchemeHandler> klass = entry.getKey();
                Constructor<? extends WebSchemeHandler> constructor
                        = klass.getConstructor(Activity.class);
                handler = constructor.newInstance(activity);
            } catch (NoSuchMethodException e) {
                throw new Error(e);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            } catch (InvocationTargetException e) {
                throw new Error(e);
            }
            Class<? extends BaseActivity> klass = entry.getValue();
            schemeHandlers.put(handler.getHost(), handler);
            if (klass != null) {
                schemeActivities.put(handler.getHost(), klass);
            }
        }
        fragmentManagerRef = new WeakReference<>(fragmentManager);
    }

    private BaseActivity getActivity() {
        return activityRef.get();
    }

    @NonNull
    private Context getContext() {
        return appContext;
    }

    @Nullable
    private FragmentManager getFragmentManager() {
        return fragmentManagerRef.get();
    }

    /**
     * TabSetup uses 1-based indexes, hence index + 1. The tab URL's host selects one of the static
     * tab ids, and some hosts share an id. For example, "tab1" and "timeline" both give
     * timelineTabId. A missing URL, an empty host or an unknown host gives -1, which matches no
     * registered tab id unless a stored pair was given -1.
     */
    private static int getTabIdForIndex(int index) {
        String url = TabSetup.getTabUrl(index + 1);
        if (url == null) return -1;
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) return -1;
        switch (host) {
            case "tab1":
            case "timeline":
                return timelineTabId;
            case "itemsearch":
                return itemSearchTabId;
            case "member":
            case "tab2":
                return memberTabId;
            case "catalog_tab":
                return catalogTabId;
            case "store":
                return storeTabId;
            case "storelocator":
                return storeLocatorTabId;
        }
        return -1;
    }

    /**
     * Passing null means whatever fragment is in the modeless holder is removed.
     */
    public boolean dismissModelessDialog() {
        return dismissModelessDialogIfMatches(null);
    }

    /**
     * Looks only in the activity's manager, at R.id.modelessDialogHolder. When a fragment is
     * given, it must be the same instance as the one there. Returns true only when a removal
     * transaction was committed. The commit is asynchronous.
     */
    public boolean dismissModelessDialogIfMatches(@Nullable Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return false;
        Fragment current = fragmentManager.findFragmentById(R.id.modelessDialogHolder);
        if (current == null || !current.isAdded()) return false;
        if (fragment != null) {
            if (fragment != current) return false;
        }
        fragmentManager.beginTransaction()
                .remove(current)
                .commit();
        return true;
    }

    /**
     * Resolves the main container through findFragmentById, which prefers a tab manager registered
     * under that id. The fragment found must be a BaseFragment. The activity must still be alive,
     * since it is dereferenced without a check.
     */
    public boolean isCurrentFragmentVisible() {
        BaseActivity activity = getActivity();
        final int mainContainerId = activity.getMainContainerId();
        BaseFragment current = (BaseFragment) findFragmentById(mainContainerId);
        return current != null && current.isDisplayed() && !current.isRemoving();
    }

    /**
     * mailTo must be a complete mailto URI string. The string is parsed as given, and no recipient
     * extras are added.
     */
    public void openMailto(@Nullable String mailTo) {
        if (TextUtils.isEmpty(mailTo)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(mailTo));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String logMsg = "not found matched activity of: " + mailTo;
            Logger.logErrorWithThrowable("TransitionManager", logMsg, e);
        }
    }

    /**
     * Re-shows tracked dialogs whose Dialog object exists but is not showing, such as ones whose
     * show failed in showDialog. showDialog does not modify the map, so iterating keySet here does
     * not change it.
     */
    public void showUnshownDialogs() {
        for (DialogHelper dialog: dialogs.keySet()) {
            Dialog innerDialog = dialog.getDialog();
            if (innerDialog != null && !innerDialog.isShowing()) {
                showDialog(dialog);
            }
        }
    }

    /**
     * The URI is opened only when WebSchemeHandler.isValidDomain accepts its string form.
     * Otherwise it is dropped without logging.
     */
    public void openInBrowser(@Nullable Uri uri) {
        if (uri == null) return;

        if (!WebSchemeHandler.isValidDomain(uri.toString())) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String logMsg = "not found matched activity of: " + uri.toString();
            Logger.logErrorWithThrowable("TransitionManager", logMsg, e);
        }
    }

    /**
     * Goes through openInBrowser, so the same domain check applies.
     */
    public void openUriString(@Nullable String uriString) {
        if (TextUtils.isEmpty(uriString)) return;
        Uri uri = Uri.parse(uriString);
        openInBrowser(uri);
    }

    /**
     * Opens the system location settings screen as a new task.
     */
    public void openLocationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * The tag is the dialog's class name, which is what findDialogFragment and
     * dismissDialogFragmentByClass look up. An IllegalStateException from show is swallowed and
     * the dialog is simply not shown. Such a failure is possible once the host's state has been
     * saved.
     */
    public void showDialog(@NonNull DialogFragment dialog) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) return;
            dialog.show(fragmentManager, dialog.getClass().getName());
        } catch (IllegalStateException ignore) {
        }
    }

    /**
     * Tracks the dialog before showing it, so showUnshownDialogs can retry it. Any dismiss
     * listener already set still runs first, and the dialog is then removed from tracking. Calling
     * this twice on the same dialog wraps the listener twice.
     */
    public void showDialogWithListener(@NonNull final DialogHelper dialog) {
        dialogs.put(dialog, null);
        final DialogHelper.DismissListener oldListener = dialog.getOnDismissListener();
        dialog.setOnDismissListener(new DialogHelper.DismissListener() {
            @Override
            public void onDismiss(int resourceId) {
                if (oldListener != null) {
                    oldListener.onDismiss(resourceId);
                }
                dialogs.remove(dialog);
            }
        });
        showDialog(dialog);
    }

    public void showErrorDialog(@NonNull ErrorMessageDialog dialog) {
        showDialogWithListener(dialog);
    }

    /**
     * Unlike openInBrowser, no domain check is applied. This is used for market links and extra
     * app schemes.
     */
    public void openViewUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) return;
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String logMsg = "not found matched activity of: " + url;
            Logger.logErrorWithThrowable("TransitionManager", logMsg, e);
        }
    }

    /**
     * Parses an intent-scheme URI. Adding CATEGORY_BROWSABLE and clearing the component and
     * selector means the intent cannot name a specific component and resolves only to browsable
     * activities. setFlags replaces any flags carried in the URI with NEW_TASK alone. When no
     * activity matches and the intent names a package, the store page for that package is opened
     * through openViewUrl.
     */
    public void openIntentUri(@NonNull String uriString) {
        if (TextUtils.isEmpty(uriString)) return;
        Intent intent = null;
        try {
            intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (URISyntaxException e) {
            String logMsg = "invalid URI syntax: " + uriString;
            Logger.logErrorWithThrowable("TransitionManager", logMsg, e);
        } catch (ActivityNotFoundException e) {
            // launch store page if activity was not found
            if (intent != null) {
                String packageName = intent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    openViewUrl("market://details?id=" + packageName);
                }
            }
        }
    }

    /**
     * Tries in order: the back stack of the manager that owns the current fragment, then the
     * current tab's manager, then the activity's manager. Returns true as soon as a pop is
     * requested. popBackStack is asynchronous, so the stack changes after this returns.
     */
    public boolean goBack() {
        Fragment current = getCurrentActivityFragment();
        if (current != null && current.isAdded()) {
            FragmentManager parentManager = current.getParentFragmentManager();
            if (parentManager.getBackStackEntryCount() > 0) {
                parentManager.popBackStack();
                return true;
            }
        }

        FragmentManager fragmentManager = findTabFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        if (fragmentManager == null) return false;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Always adds the transaction to the back stack.
     */
    public void pushActivityFragment(int resourceId, @NonNull BaseFragment fragment) {
        pushActivityFragmentInTab(resourceId, fragment, true);
    }

    /**
     * A tab manager registered under resourceId takes precedence over the activity's manager, and
     * the call does nothing when the chosen one is gone. The class-name tag is what
     * findFragmentByTag and findFragmentInTabByTag use. Because commit is asynchronous,
     * setTransitionPushed(true) is applied before the fragment is attached.
     */
    public void pushActivityFragmentInTab(
            int resourceId,
            @NonNull BaseFragment fragment,
            boolean addToBackStack) {

        String tag = fragment.getClass().getName();
        FragmentManager fragmentManager;
        Pair<Integer, WeakReference<FragmentManager>> pair
                = pagerFragmentManagers.get(resourceId);
        if (pair != null) {
            fragmentManager = pair.second.get();
        } else {
            fragmentManager = getFragmentManager();
        }
        if (fragmentManager == null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(
                R.anim.push_enter,
                R.anim.push_exit,
                R.anim.push_pop_enter,
                R.anim.push_pop_exit)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(resourceId, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        fragment.setTransitionPushed(true);
    }

    /**
     * The target container is the current fragment's container, or the main container when there
     * is none. Unlike showFragmentInCurrentTab, a back stack is not required.
     */
    public void pushActivityFragmentToCurrentTab(@NonNull BaseFragment fragment) {
        int resourceId;
        BaseActivity activity = getActivity();
        resourceId = activity.getMainContainerId();  // default value

        BaseFragment current = getCurrentActivityFragment();
        if (current != null) {
            resourceId = current.getContainerId();
        }

        pushActivityFragment(resourceId, fragment);
    }

    /**
     * Removes every fragment of the activity's manager, but not fragments held in tab managers,
     * allowing state loss. With immediate set, executePendingTransactions applies the removal
     * before returning.
     */
    public void clearFragments(boolean immediate) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return;
        if (fragments.size() == 0) return;

        FragmentTransaction tr = fragmentManager.beginTransaction();
        for (Fragment fragment: fragments) {
            if (fragment != null) {
                tr.remove(fragment);
            }
        }
        tr.commitAllowingStateLoss();
        if (immediate) {
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Synchronized with showPendingDialog so that the reference is not replaced while it is being
     * read. The dismissal happens on a new DismissThread, which waits until the dialog is
     * attached. The reference is cleared whether or not a thread was started.
     */
    public synchronized void releaseController() {
        if (pendingDialogRef != null) {
            ProgressDialog dialog = pendingDialogRef.get();
            if (dialog != null) {
                DismissThread thread = new DismissThread(this, dialog);
                thread.start();
            }
        }
        pendingDialogRef = null;
    }

    /**
     * Only a resumed fragment is removed, and only through the activity's manager.
     */
    public void removeResumedFragment(@Nullable Fragment fragment) {
        if (fragment == null) return;
        if (!fragment.isResumed()) return;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        fragmentManager.beginTransaction()
                .remove(fragment).commit();
    }

    /**
     * Removes the listener from the replay list, the activity's manager and each live tab manager.
     * The tab managers are reached only when the activity's manager is still present.
     */
    public void removeBackStackListener(@NonNull FragmentManager.OnBackStackChangedListener listener) {
        backStackListeners.remove(listener);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        fragmentManager.removeOnBackStackChangedListener(listener);
        for (int i = 0; i < pagerFragmentManagers.size(); i++) {
            Pair<Integer, WeakReference<FragmentManager>> pair = pagerFragmentManagers.valueAt(i);
            if (pair.second.get() != null) {
                pair.second.get().removeOnBackStackChangedListener(listener);
            }
        }
    }

    /**
     * Compares by identity and removes every reference to the listener. Removing inside the loop
     * is allowed because the iterator walks a snapshot of the list.
     */
    public void removeTabChangeListener(@NonNull TabHost.OnTabChangeListener listener) {
        for (WeakReference<TabHost.OnTabChangeListener> ref: tabChangeListeners) {
            TabHost.OnTabChangeListener l = ref.get();
            if (l == listener) {
                tabChangeListeners.remove(ref);
            }
        }
    }

    /**
     * Stored so that tab managers registered later also receive the listener. It is added now to
     * the activity's manager and to every live tab manager.
     */
    public void addBackStackListener(@NonNull FragmentManager.OnBackStackChangedListener listener) {
        backStackListeners.add(listener);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        fragmentManager.addOnBackStackChangedListener(listener);
        for (int i = 0; i < pagerFragmentManagers.size(); i++) {
            Pair<Integer, WeakReference<FragmentManager>> pair = pagerFragmentManagers.valueAt(i);
            if (pair.second.get() != null) {
                pair.second.get().addOnBackStackChangedListener(listener);
            }
        }
    }

    /**
     * The replaced fragment is not added to the back stack.
     */
    public void replaceFragmentInTab(int resourceId, @NonNull Fragment fragment) {
        replaceFragmentInTabOptionalBackStack(resourceId, fragment, false);
    }

    /**
     * Held weakly, so the caller must keep its own strong reference. Otherwise the listener may be
     * collected and silently stop receiving changes.
     */
    public void addTabChangeListener(@NonNull TabHost.OnTabChangeListener listener) {
        tabChangeListeners.add(new WeakReference<>(listener));
    }

    /**
     * Uses the same manager selection as pushActivityFragmentInTab, but with no animations and
     * without setting the pushed flag.
     */
    public void replaceFragmentInTabOptionalBackStack(
            int resourceId,
            @NonNull Fragment fragment,
            boolean addToBackStack) {
        String tag = fragment.getClass().getName();
        FragmentManager fragmentManager;
        Pair<Integer, WeakReference<FragmentManager>> pair
                = pagerFragmentManagers.get(resourceId);
        if (pair != null) {
            fragmentManager = pair.second.get();
        } else {
            fragmentManager = getFragmentManager();
        }
        if (fragmentManager == null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction()
                .replace(resourceId, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Finds the fragment by its class-name tag and dismisses it with dismissAllowingStateLoss, so
     * this can run after the state has been saved. Returns false when no added fragment of that
     * class exists.
     */
    public boolean dismissDialogFragmentByClass(@NonNull Class<? extends DialogFragment> klass) {
        DialogFragment fragment = findDialogFragment(klass);
        if (fragment != null && fragment.isAdded()) {
            fragment.dismissAllowingStateLoss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks its container like pushActivityFragmentToCurrentTab, but replaces without animation
     * and adds to the back stack only when asked.
     */
    public void replaceActivityFragmentInCurrentTab(
            @NonNull BaseFragment fragment,
            boolean optionalBackstack) {
        int resourceId;
        BaseActivity activity = getActivity();
        resourceId = activity.getMainContainerId();  // default value

        BaseFragment current = getCurrentActivityFragment();
        if (current != null) {
            resourceId = current.getContainerId();
        }

        replaceFragmentInTabOptionalBackStack(resourceId, fragment, optionalBackstack);
    }

    /**
     * Used from activities other than MainActivity. The URI, after WebSchemeHandler.removeQueries,
     * is queued on the application, the result is set and the activity finishes, so the activity
     * that started it receives the result. The result code is 101 when removeQueries returns a
     * different Uri object and 100 when it returns the same one. Returns false when the activity
     * is MainActivity or has been collected, so the caller handles the URI itself.
     */
    public boolean returnUriResult(@NonNull Uri uri) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            return false;
        }

        if (activity == null) return false;
        Uri removed = WebSchemeHandler.removeQueries(uri);
        int result = removed != uri ? 101 : 100;
        MainApplication app = (MainApplication) activity.getApplication();
        app.addPendingScheme(removed);
        activity.setResult(result);
        activity.finish();
        return true;
    }

    /**
     * Registering a resource id again replaces the earlier entry. Every back-stack listener added
     * so far is also attached to the new manager.
     */
    public void registerTabFragmentManager(
            @IdRes int resourceId,
            int tabId,
            @NonNull FragmentManager fragmentManager) {

        pagerFragmentManagers.put(resourceId,
                Pair.create(tabId, new WeakReference<>(fragmentManager)));
        for (FragmentManager.OnBackStackChangedListener listener: backStackListeners) {
            fragmentManager.addOnBackStackChangedListener(listener);
        }
    }

    /**
     * bindTabHost must have run, and tabIndex must be within tabIds. An out-of-range pageIndex is
     * ignored. The page arguments are stored before switching so the selected page can read them.
     * If the page is already current, only the arguments change.
     */
    public void selectPageInTab(int tabIndex, int pageIndex, @Nullable Bundle arguments) {
        String tabId = tabIds[tabIndex];
        WeakReference<ViewPager> pager = pagers.get(tabId);
        if (pager == null) return;
        ViewPager viewPager = pager.get();
        if (viewPager == null) return;
        int count = viewPager.getAdapter().getCount();
        if (pageIndex >= 0 && pageIndex < count) {
            PageAdapter adapter = (PageAdapter) viewPager.getAdapter();
            adapter.setPageArguments(pageIndex, arguments);
            if (viewPager.getCurrentItem() != pageIndex) {
                viewPager.setCurrentItem(pageIndex);
            }
        }
    }

    /**
     * Searches the activity's manager only, not tab managers.
     */
    @Nullable
    public Fragment findFragmentByTag(@NonNull String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return null;
        return fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Replaces whatever is in the modeless holder. dismissModelessDialogIfMatches removes it
     * again.
     */
    public void showModelessFragment(@NonNull final AlertDialogFragment dialog) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        FragmentTransaction tr = fragmentManager.beginTransaction()
                .replace(R.id.modelessDialogHolder, dialog);

        tr.commit();
    }

    /**
     * The reference is recorded before showing, so releaseController can later find the dialog.
     * The tag is the class name.
     */
    public synchronized void showPendingDialog(@NonNull ProgressDialog dialog) {
        pendingDialogRef = new WeakReference<>(dialog);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        dialog.show(fragmentManager, dialog.getClass().getName());
    }

    /**
     * Request codes come from ActivityRegistry. An activity class missing from it is treated as a
     * programming error and raises an Error.
     */
    public int getRequestCode(@NonNull Class<? extends BaseActivity> activity) {
        Integer code = activityRequestCodes.get(activity);
        if (code == null) {
            String name = activity.getName();
            String msg = "must register activity in TransitionManagerMap: " + name;
            throw new Error(msg);
        }
        return code;
    }

    /**
     * Looks in the tab manager registered under resourceId, or in the activity's manager when none
     * is registered.
     */
    @Nullable
    public Fragment findFragmentInTabByTag(@IdRes int resourceId,@NonNull String tag) {
        FragmentManager fragmentManager = getFragmentManagerForTab(resourceId);
        if (fragmentManager == null) fragmentManager = getFragmentManager();
        if (fragmentManager == null) return null;
        return fragmentManager.findFragmentByTag(tag);
    }

    /**
     * A BaseFragment is pushed with animation and added to the back stack. Any other fragment
     * replaces the container's content without a back-stack entry.
     */
    public void showFragmentInTab(int resourceId,
                                  @NonNull Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            pushActivityFragment(resourceId, (BaseFragment) fragment);
        } else {
            replaceFragmentInTab(resourceId, fragment);
        }
    }

    /**
     * Uses the same manager choice as the second step of goBack: the current tab's manager, then
     * the activity's. Returns 0 when neither is available.
     */
    public int getBackStackEntryCount() {
        FragmentManager fragmentManager = findTabFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }

        if (fragmentManager == null) return 0;
        return fragmentManager.getBackStackEntryCount();
    }

    public void showFragmentInCurrentTab(@NonNull BaseFragment fragment) {
        int resourceId;
        BaseActivity activity = getActivity();
        resourceId = activity.getMainContainerId();  // default value

        // only stay in the current fragment's container when it already has a back stack
        BaseFragment current = getCurrentActivityFragment();
        if (current != null && current.isAdded()
                && current.getParentFragmentManager().getBackStackEntryCount() > 0) {
            resourceId = current.getContainerId();
        }

        // Unless the condition above held, the fragment goes into the main container and not into
        // a tab's own container.
        showFragmentInTab(resourceId, fragment);
    }

    /**
     * Silently ignored before bindTabHost, for an out-of-range index, or once the tab host has
     * been collected. The TabHost then notifies tabChangeDispatcher.
     */
    public void setCurrentTab(int index) {
        if (tabIds == null) return;
        if (index < 0 || index >= tabIds.length) return;
        if (tabHostRef == null) return;
        TabHost tabHost = tabHostRef.get();
        if (tabHost == null) return;
        tabHost.setCurrentTab(index);
    }

    /**
     * Relies on the class-name tag set by showDialog and showPendingDialog. Returns null when the
     * tag belongs to a fragment that is not a DialogFragment.
     */
    @Nullable
    public DialogFragment findDialogFragment(@NonNull Class<? extends DialogFragment> type) {
        if (getFragmentManager() == null) return null;
        String name = type.getName();
        Fragment dialog = getFragmentManager().findFragmentByTag(name);
        if (dialog == null) return null;
        if (dialog instanceof DialogFragment) {
            return (DialogFragment) dialog;
        }
        return null;
    }

    /**
     * Returns null both when nothing is registered for the id and when the registered manager has
     * been collected.
     */
    @Nullable
    public FragmentManager getFragmentManagerForTab(@IdRes int resourceId) {
        Pair<Integer, WeakReference<FragmentManager>> item
                = pagerFragmentManagers.get(resourceId);
        if (item != null) {
            return item.second.get();
        }
        return null;
    }

    /**
     * Returns -1 when no tab host is bound or the bound one has been collected.
     */
    public int getCurrentTabIndex() {
        if (tabHostRef == null) return -1;
        TabHost tabHost = tabHostRef.get();
        if (tabHost == null) return -1;

        return tabHost.getCurrentTab();
    }

    /**
     * Starts the activity without a custom animation.
     */
    public void startActivityFromScheme(@NonNull String scheme, @NonNull Bundle extras) {
        startActivityFromSchemeWithAnimation(scheme, extras, false);
    }

    /**
     * Does nothing when the activity is gone, when the scheme has no activity class, or when the
     * app is non-interactive. The push animation is applied only when requested; otherwise the
     * options bundle is null. The activity is started for a result with its registered request
     * code unless a handler exists and its enableStartActivityForResult returns false.
     */
    public void startActivityFromSchemeWithAnimation(
            @NonNull String scheme,
            @NonNull Bundle extras,
            boolean withAnimation)  {
        Activity activity = activityRef.get();
        if (activity == null) return;
        Class<? extends BaseActivity> klass = schemeActivities.get(scheme);
        if (klass == null) return;
        if (MainApplication.getInstance().isNonInteractive()) return;

        Intent intent = new Intent(activity.getApplicationContext(), klass);
        Bundle optionsBundle = null;
        if (withAnimation) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(appContext,
                    R.anim.push_enter, R.anim.push_exit);
            optionsBundle = options.toBundle();
        }
        intent.putExtras(extras);
        WebSchemeHandler handler = schemeHandlers.get(scheme);
        if (handler == null || handler.enableStartActivityForResult(activity)) {
            activity.startActivityForResult(intent, getRequestCode(klass), optionsBundle);
        } else {
            activity.startActivity(intent, optionsBundle);
        }
    }

    /**
     * Converts the current tab index to a tab id and returns the manager of the first registered
     * pair with that id. The result can be null when that manager has been collected. Unlike
     * getTabFragmentManagerOrDefault, such a pair is not skipped.
     */
    @Nullable
    public FragmentManager findTabFragmentManager() {
        int tabId = getTabIdForIndex(getCurrentTabIndex());
        for (int i = 0; i < pagerFragmentManagers.size(); i++) {
            Pair<Integer, WeakReference<FragmentManager>> pair = pagerFragmentManagers.valueAt(i);
            if (pair == null) continue;
            if (pair.first == tabId) {
                return pair.second.get();
            }
        }
        return null;
    }

    /**
     * The fragment class comes from ActivityRegistry. A screen that needs no linkage is pushed
     * directly, but the item-search host first tries to build a results fragment from the
     * arguments. Otherwise the class is created through its no-argument constructor, and
     * instantiation failures are swallowed, so nothing is shown. A screen that needs linkage is
     * wrapped in a RequiredLinkageFragment given the class name, scheme, nav_coupon label and
     * arguments. The class must be a BaseFragment.
     */
    public void navigateToScheme(@NonNull String scheme, @NonNull Bundle arguments) {
        Class<?> klass = ActivityRegistry.getInstance().getFragmentClasses().get(scheme);
        if (klass == null) return;

        if (!ScreenChecker.requiresLinkage(scheme)) {
            if (TextUtils.equals(Uri.parse("uniqloapp://itemsearch").getHost(), scheme)) {
                SearchParameters parameters = new SearchParameters();
                if (parameters.makeSearchParameters(arguments)) {
                    BaseFragment fragment = ItemResultsFactory.create(parameters);
                    pushActivityFragmentToCurrentTab(fragment);
                    return;
                }
            }
            try {
                BaseFragment nextFragment = (BaseFragment) klass.newInstance();
                nextFragment.setArguments(arguments);
                pushActivityFragmentToCurrentTab(nextFragment);
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
            return;
        }

        BaseBindingResources res = new BaseBindingResources();
        RequiredLinkageFragment fragment
                = RequiredLinkageFragment.newInstance(klass.getName(), scheme,
                res.nav_coupon, arguments);
        pushActivityFragmentToCurrentTab(fragment);
    }

    @NonNull
    public FragmentManager getTabFragmentManagerOrDefault() {
        // Falls back to the activity manager only when no live tab manager is registered for the
        // current tab id.
        int tabId = getTabIdForIndex(getCurrentTabIndex());
        for (int i = 0; i < pagerFragmentManagers.size(); i++) {
            Pair<Integer, WeakReference<FragmentManager>> pair = pagerFragmentManagers.valueAt(i);
            if (pair == null) continue;
            if (pair.first == tabId && pair.second.get() != null) {
                return pair.second.get();
            }
        }
        // Returns the activity's manager only when no live tab manager matched the current tab id.
        return getFragmentManager();
    }

    /**
     * The checks run in this order: non-interactive app, missing scheme or host, ignored URI,
     * re-agreement screen, contact mail, external browser, then the handler registered for the
     * host. For a registered host, reload=1 runs ReloadHelper.reload before the handler's
     * transition. An unregistered host is opened through ACTION_VIEW only when it starts with a
     * configured extra app scheme; anything else is dropped.
     */
    public void handleUri(@Nullable Uri uri) {
        if (MainApplication.getInstance().isNonInteractive()) return;
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return;
        if (shouldIgnoreUri(uri)) return;
        if (isReAgreementActive()) return;
        if (isContactEmailUri(uri)) {
            sendContactEmail();
            return;
        }

        if (isExternalBrowserUri(uri)) {
            openInBrowser(uri);
            return;
        }

        String host = uri.getHost();
        WebSchemeHandler handler = schemeHandlers.get(host);
        if (handler != null) {
            String shouldReload = uri.getQueryParameter("reload");
            if (shouldReload != null && shouldReload.equals("1")) {
                ReloadHelper.reload(uri, appContext);
            }
            handler.transition(uri);
        } else {
            if (isExtraAppScheme(uri.toString())) {
                openViewUrl(uri.toString());
            }
        }
    }

    /**
     * Returns -1 for an out-of-range index or a tab with no live pager. tabIds must already be
     * set.
     */
    public int getPageIndexForTab(int tabIndex) {
        int index = -1;
        if (0 <= tabIndex && tabIndex < tabIds.length) {
            String id = tabIds[tabIndex];
            index = getCurrentPageIndex(id);
        }
        return index;
    }

    /**
     * Returns -1 when no pager is bound for the tab or the bound pager has been collected.
     */
    public int getCurrentPageIndex(@NonNull String tabId) {
        int index = -1;
        WeakReference<ViewPager> pager = pagers.get(tabId);
        if (pager != null) {
            ViewPager viewPager = pager.get();
            if (viewPager != null) {
                index = viewPager.getCurrentItem();
            }
        }
        return index;
    }

    /**
     * Looks at the main container id in the current tab's manager, falling back to the activity's
     * manager. The fragment is returned when it is either added or reports itself displayed.
     * Whatever sits there must be a BaseFragment, and the activity must still be alive.
     */
    @Nullable
    public BaseFragment getCurrentActivityFragment() {
        FragmentManager fragmentManager = findTabFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        if (fragmentManager == null) return null;
        BaseActivity activity = getActivity();
        final int mainContainerId = activity.getMainContainerId();
        BaseFragment created = (BaseFragment)
                fragmentManager.findFragmentById(mainContainerId);
        if (created != null && (created.isAdded() || created.isDisplayed())) {
            return created;
        }
        return null;
    }

    public boolean isExtraAppScheme(String url) {
        MobileAppModel model = MobileAppModel.getInstance();
        Start start = model.getCachedStart();
        if(start==null || start.get("extra_app_schema")==null){
            return false;
        }

        String[] extraScheme = start.get("extra_app_schema").split("\n");
        for (String row : extraScheme) {
            if (url.startsWith(row))
                return true;
        }
        return false;
    }

    public TransitionManager bindViewPager(
            @NonNull final String tabId,
            @NonNull final ViewPager viewPager) {

        // The initial page is broadcast only when no live pager was bound for this tab. A listener
        // is added once per pager: a repeat bind of the same pager adds none.
        boolean alreadyBound = pagers.get(tabId) != null
                && pagers.get(tabId).get() != null;
        boolean samePager = alreadyBound && pagers.get(tabId).get() == viewPager;
        // The map entry is always replaced, even for the same pager, so the tab points at the most
        // recent pager.
        pagers.put(tabId, new WeakReference<>(viewPager));

        if (!alreadyBound) {
            broadcastPageSelected(viewPager, viewPager.getCurrentItem());
        }
        if (samePager) return this;
        // The listener reads the tab's pager from the map when each event arrives, but takes the
        // position from the event.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                WeakReference<ViewPager> pager = pagers.get(tabId);
                ViewPager vp = null;
                if (pager != null) {
                    vp = pager.get();
                    broadcastPageSelected(vp, position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        return this;
    }

    /**
     * A null tabHost still replaces tabIds but keeps any earlier tab host reference. Installing
     * the dispatcher replaces any tab-change listener already set on the TabHost. Returns this for
     * chaining with bindViewPager.
     */
    public TransitionManager bindTabHost(
            @Nullable TabHost tabHost,
            String ... tabIds) {

        if (tabHost != null) {
            tabHost.setOnTabChangedListener(tabChangeDispatcher);
            this.tabHostRef = new WeakReference<>(tabHost);
        }
        this.tabIds = tabIds;

        return this;
    }

    /**
     * When a tab manager is registered under this id, only that manager is searched. Otherwise the
     * activity's manager is searched.
     */
    @Nullable
    public Fragment findFragmentById(@IdRes int id) {
        FragmentManager fragmentManager = getFragmentManagerForTab(id);
        if (fragmentManager == null) fragmentManager = getFragmentManager();
        if (fragmentManager == null) return null;
        return fragmentManager.findFragmentById(id);
    }

}
