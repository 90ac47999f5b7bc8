/*
 * Builds the tab bar from the cached Start configuration. For tabs 1 to 4 it reads tabN_url and
 * tabN_label and maps the URL host to a tab name, a fragment class and a content id. Each tab with
 * a known host is added to a FragmentTabHost with menu, label and name arguments. It then gives
 * the tab names to the TransitionManager, registers a listener that bolds the selected tab's
 * title, and passes tab_default_url to the presenter. In a NoStart launch a single empty tab is
 * added and setupTabs returns false. updateMessageIcon swaps the message tab's icon according to
 * its badge text.
 */
package com.dorritor.catalogue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTabHost;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.search.items.results.EmptyResultsFragment;
import com.dorritor.catalogue.components.search.store.StoreSearchFragment;
import com.dorritor.ja.catalogue.components.tabs.store.StoreTabFragment;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.ui.tabs.EmptyTabFragment;
import com.dorritor.ja.catalogue.ui.tabs.TabIndicatorView;
import com.dorritor.ja.catalogue.tabs.home.HomeTabFragment;
import com.dorritor.ja.catalogue.tabs.membership.MembershipTabFragment;
import com.dorritor.ja.catalogue.tabs.timeline.TimelineTabFragment;

import java.util.ArrayList;
import java.util.List;

public class TabSetup {

    /**
     * These names serve as TabSpec tags, and setupTabs also passes them to the presenter in the
     * order the tabs appear.
     */
    private static final String TAB_NAME_CATALOG = "catalog_tab";
    private static final String TAB_NAME_TIMELINE = "timeline_tab";
    private static final String TAB_NAME_BARCODE_ATTACHED = "barcode_attached_tab";
    private static final String TAB_NAME_STORE = "store";
    private static final String TAB_NAME_STORELOCATOR = "storelocator";
    private static final String TAB_NAME_SEARCH = "itemsearch";

    /**
     * TABS XML layout ids
     */
    @IdRes
    private static final int[] TAB_CONTENT_IDS = new int[]{
            R.id.tab_content1,
            R.id.tab_content2,
            R.id.tab_content3,
            R.id.tab_content4,
            R.id.tab_content5,
            R.id.tab_content6
    };

    private final Context context;
    private final TransitionManager presenter;
    private final AppPreferences config;
    /**
     * Created and registered on the presenter the first time setupTabs gets past the single-tab
     * check. Later rebuilds reuse it and do not register it again.
     */
    private TabHost.OnTabChangeListener tabChangeListener;

    public TabSetup(@NonNull Context context, @NonNull TransitionManager presenter, @NonNull AppPreferences config) {
        this.context = context;
        this.presenter = presenter;
        this.config = config;
    }

    @Nullable
    private Pair<Integer, Integer> parseDefaultTab(@Nullable Start start) {
        if (start == null) return null;
        String defaultTabStartUrl = start.get("tab_default_url");
        if (TextUtils.isEmpty(defaultTabStartUrl)) return null;

        Uri uri = Uri.parse(defaultTabStartUrl);
        String tabString = uri.getHost();
        if (TextUtils.isEmpty(tabString) || !tabString.startsWith("tab")) return null;
        int tab;
        try {
            // Example: host "tab2" gives the substring "2", which parses to 2. Host "tab" gives an
            // empty substring, which throws NumberFormatException, so null is returned.
            tab = Integer.parseInt(tabString.substring("tab".length()));
        } catch (NumberFormatException e) {
            return null;
        }

        int menu = config.getCatalogMenuPosition();
        if (menu == -1) {
            String menuString = uri.getQueryParameter("menu");
            if (!TextUtils.isEmpty(menuString)) {
                try {
                    menu = Integer.parseInt(menuString);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        return Pair.create(tab, menu);
    }

    private Drawable getTabDrawable(int id) {
        return context.getDrawable(id);
    }

    @Nullable
    private String getTabName(String tabId) {
        switch (tabId) {
            case "catalog_tab":
                return TAB_NAME_CATALOG;

            case "timeline":
            case "tab1":
                return TAB_NAME_TIMELINE;

            case "member":
            case "tab2":
                return TAB_NAME_BARCODE_ATTACHED;

            case "storelocator":
                return TAB_NAME_STORELOCATOR;

            case "store":
                return TAB_NAME_STORE;

            case "itemsearch":
                return TAB_NAME_SEARCH;

            default:
                return null;
        }
    }

    @Nullable
    private Class getTabClass(String tabId) {
        switch (tabId) {
            case "catalog_tab":
                return HomeTabFragment.class;

            case "timeline":
            case "tab1":
                return TimelineTabFragment.class;

            case "member":
            case "tab2":
                return MembershipTabFragment.class;

            case "storelocator":
                return StoreSearchFragment.class;

            case "store":
                return StoreTabFragment.class;

            case "itemsearch":
                return EmptyResultsFragment.class;

            default:
                return null;
        }
    }

    @Nullable
    private Drawable getTabIcon(String iconId, boolean hasNewNotification) {
        if (iconId == null) {
            return null;
        }

        int tabIcon;
        switch (iconId) {
            case "tab_catalog":
                tabIcon = R.drawable.tab_home_icon_states;
                break;
            case "tab_timeline":
                tabIcon = hasNewNotification
                        ? R.drawable.tab_timeline_with_new_icon_states
                        : R.drawable.tab_timeline_icon_states;
                break;
            case "tab_account":
                tabIcon = R.drawable.tab_membership_icon_states;
                break;
            case "tab_store":
                tabIcon = R.drawable.tab_store_icon_states;
                break;
            case "tab_search":
                tabIcon = R.drawable.tab_search_icon_states;
                break;
            default:
                return null;
        }
        return getTabDrawable(tabIcon);
    }

    /**
     * タブラベルを取得
     */
    @Nullable
    public static String getTabLabel(int position) {
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) {
            return null;
        }
        return start.get("tab" + position + "_label");
    }

    private String getTabTitle(String label) {
        // The label is used as a key into a new BaseBindingResources to get the title shown under
        // the icon.
        BaseBindingResources resources = new BaseBindingResources();
        return resources.get(label);
    }

    /**
     * タブURLを取得
     */
    @Nullable
    public static String getTabUrl(int position) {
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) {
            return null;
        }
        return start.get("tab" + position + "_url");
    }

    /**
     * タブIDを取得
     */
    public String getTabNameAt(int position) {
        // position is 0-based here and is turned into the 1-based key. Returns null for a missing
        // URL, a URL without a host, or an unknown host.
        String url = getTabUrl(position + 1);
        if (url == null) {
            return null;
        }

        Uri uri = Uri.parse(url);
        String tabId = uri.getHost();
        if (tabId == null) {
            return null;
        }

        return getTabName(tabId);
    }

    /**
     * タブコンテナIDを取得
     */
    public int getTabContentId(int position) {
        // Uses the same 0-based to 1-based conversion as getTabNameAt. -1 means no container is
        // known for the position.
        String url = getTabUrl(position + 1);
        if (url == null) {
            return -1;
        }

        Uri uri = Uri.parse(url);
        String tabId = uri.getHost();
        if (tabId == null) {
            return -1;
        }

        switch (tabId) {
            case "timeline":
            case "tab1":
                return TAB_CONTENT_IDS[0];

            case "member":
            case "tab2":
                return TAB_CONTENT_IDS[1];

            case "storelocator":
                return TAB_CONTENT_IDS[4];

            case "store":
                return TAB_CONTENT_IDS[2];

            case "itemsearch":
                return TAB_CONTENT_IDS[3];

            case "catalog_tab":
                return TAB_CONTENT_IDS[5];

            default:
                return -1;
        }
    }

    public boolean setupTabs(@NonNull FragmentTabHost tabHost, @NonNull MainActivity.LaunchState launchState) {
        List<String> tabNames = new ArrayList<>();

        final TabWidget tabWidget = tabHost.getTabWidget();
        // Clears existing views and tabs first, so calling setupTabs again rebuilds the bar rather
        // than appending to it.
        tabWidget.removeAllViews();
        tabHost.clearAllTabs();

        if (launchState == MainActivity.LaunchState.NoStart) {
            tabNames.add("empty");
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("empty");
            tabSpec.setIndicator(new TabIndicatorView(context));
            tabHost.addTab(tabSpec, EmptyTabFragment.class, new Bundle());
        } else {
            Start start = MobileAppModel.getInstance().getCachedStart();

            Pair<Integer, Integer> startArg = parseDefaultTab(start);
            // Only tab1 to tab4 are read, so there are at most four tabs. A gap, such as a missing
            // tab2_url, skips that entry, and the later tabs move one place left in the bar.
            for (int position = 0; position <= 3; position++) {
                String name;
                Class clazz;

                final String label = getTabLabel(position + 1);
                final String urlString = getTabUrl(position + 1);
                if (urlString == null) {
                    continue;
                }

                Uri uri = Uri.parse(urlString);
                String tabId = uri.getHost();
                if (tabId == null) {
                    continue;
                }

                name = getTabName(tabId);
                clazz = getTabClass(tabId);

                if (name == null || clazz == null) {
                    continue;
                }

                tabNames.add(name);

                Bundle args = new Bundle();
                // The default tab's menu replaces the URL's own menu query only for that tab and
                // only when it is positive. Example: default tab3 with menu 2 gives tab 3 menu 2.
                // Other tabs parse their own ?menu= value. A missing or non-numeric value throws
                // NumberFormatException, so no menu key is put.
                if (startArg == null || startArg.first != position + 1 || startArg.second <= 0) {
                    try {
                        String menu = uri.getQueryParameter("menu");
                        args.putInt("menu", Integer.parseInt(menu));
                    } catch (NumberFormatException e) {
                        // nop
                    }
                } else {
                    args.putInt("menu", startArg.second);
                }
                args.putString("tabLabel", label);
                // tabName is the 1-based position key (tab1 to tab4), not the host-derived name
                // used as the TabSpec tag.
                String tabName = String.format("tab%d", position + 1);
                args.putString("tabName", tabName);

                TabHost.TabSpec tabSpec = tabHost.newTabSpec(name);
                TabIndicatorView indicatorView = new TabIndicatorView(context);
                indicatorView.setTitle(getTabTitle(label));
                indicatorView.setIcon(getTabIcon(label, false));
                tabSpec.setIndicator(indicatorView);
                tabHost.addTab(tabSpec, clazz, args);
            }

            // Runs after all tabs exist, because updateMessageIcon looks up an indicator view by
            // tab index.
            updateMessageIcon(tabHost);
        }

        // prevent 1-tab style
        if (tabNames.size() == 1) {
            // Returning false also skips registering the listener, binding the presenter and
            // applying the default URL. An empty list is not caught here and carries on with zero
            // tabs.
            return false;
        }

        // Setup presenter
        if (tabChangeListener == null) {
            tabChangeListener = new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Update the status of each tab
                    for (int i = 0; i < tabWidget.getTabCount(); i++) {
                        TabIndicatorView tabView = (TabIndicatorView) tabWidget.getChildTabViewAt(i);
                        if(tabView != null) {
                            tabView.setTextBold(tabView.isSelected());
                        }
                    }
                }
            };
            presenter.addTabChangeListener(tabChangeListener);
        }
        String[] tabs = tabNames.toArray(new String[tabNames.size()]);
        // The presenter receives the names in the order the tabs were added, which lines up with
        // their indexes in the tab widget.
        presenter.bindTabHost(tabHost, tabs);
        Start cachedStart = MobileAppModel.getInstance().getCachedStart();
        // Reached only on the Start path, because the NoStart path returns above with a single
        // tab. Without a cached Start or a default tab URL the first tab stays current.
        String defaultUrl = cachedStart != null ? cachedStart.get("tab_default_url") : null;
        if (defaultUrl != null) {
            presenter.handleUri(Uri.parse(defaultUrl));
        }

        return true;
    }

    /**
     * Looks up the message URI's host with TransitionManager.findTabPosition. When both values are
     * non-negative, the indicator at the first value is given the icon for its label, using the
     * variant for new items when the badge text is non-empty. The child view must be a
     * TabIndicatorView for the cast to succeed.
     */
    public void updateMessageIcon(FragmentTabHost tabHost) {
        // update message tab
        Uri uri = Uri.parse("uniqloapp://message");
        Pair<Integer, Integer> messageTab = TransitionManager.findTabPosition(uri.getHost());
        if (messageTab.first >= 0 && messageTab.second >= 0) {
            String value = BadgeManager.getInstance().getBadgeText(uri.getHost());
            boolean isNew = !TextUtils.isEmpty(value);
            TabIndicatorView indicatorView = (TabIndicatorView) tabHost.getTabWidget().getChildTabViewAt(messageTab.first);
            indicatorView.setIcon(getTabIcon(getTabLabel(messageTab.first + 1), isNew));
        }
    }
}
