/*
 * Builds a tab's pager from the cached Start data. createContentView inflates the layout and fills
 * a PageAdapter with one MenuPage per consecutive menu URL. It also selects the start page from
 * the menu arguments and forwards page changes to an optional listener. onActivityCreated then
 * binds the pager to the TransitionManager under the tab tag. Each MenuPage turns its URL into a
 * fragment only when the pager asks for it.
 */
package com.dorritor.ja.catalogue.ui.tabs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.LoggingFragment;
import com.dorritor.catalogue.presentation.ActivityRegistry;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageFragment;
import com.dorritor.ja.catalogue.fragments.linkage.ScreenChecker;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.helpers.tabs.FragmentRegistrar;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.ui.pager.PageAdapter;

/**
 * Root fragment of a tab. Its layout holds the tab's child container and a pager (R.id.tabPager)
 * with one page per Start menu entry "&lt;tabId&gt;_menu&lt;M&gt;_url" (M from 1); the page
 * screen comes from the link host, wrapped in RequiredLinkageFragment where the screen needs a
 * linked account. The argument "menu" (1-based) picks the first page.
 */
public abstract class BaseTabFragment extends LoggingFragment {

    /** Told the 0-based page when the user changes page. */
    public interface TabPageListener {
        void onPageSelected(int position);
    }

    /**
     * Null before createContentView, after onDestroyView, and when the layout has no tabPager.
     */
    @Nullable
    private ViewPager viewPager;
    @Nullable
    private TabPageListener tabPageListener;

    public BaseTabFragment() {
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /** The tab's name, as bound to the TransitionManager's tab host. */
    protected abstract String getTabTag();

    /** Prefix of this tab's menu keys in Start; by default the configured tab, e.g. "tab2". */
    @Nullable
    protected String getTabId() {
        Bundle args = getArguments();
        return args != null ? args.getString("tabName") : null;
    }

    /**
     * Reports the manager's current tab, which is not necessarily this fragment's own; it returns
     * -1 when getPresenter returns null.
     */
    public int getTabIndex() {
        TransitionManager manager = getPresenter();
        return manager == null ? -1 : manager.getCurrentTabIndex();
    }

    public void setTabPageListener(@Nullable TabPageListener listener) {
        tabPageListener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered under getTabTag on each attach, when the host implements FragmentRegistrar.
        if (context instanceof FragmentRegistrar) {
            ((FragmentRegistrar) context).registerFragment(getTabTag(), this);
        }
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        viewPager = root.findViewById(R.id.tabPager);
        if (viewPager != null) {
            // The adapter must be set before setCurrentItem. The listener is added after it, so
            // the initial page selection does not reach tabPageListener.
            viewPager.setAdapter(createPageAdapter());
            viewPager.setCurrentItem(getDefaultPosition(), false);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (tabPageListener != null) {
                        tabPageListener.onPageSelected(position);
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TransitionManager manager = getPresenter();
        if (viewPager != null && manager != null) {
            // Runs after the view exists, so viewPager is already set; binding is skipped when
            // there is no pager or no manager.
            manager.bindViewPager(getTabTag(), viewPager);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the destroyed view is not held; getSelectedMenu then falls back to the
        // default position.
        viewPager = null;
    }

    /** The resolved label of the selected menu entry, or null. */
    @Nullable
    protected String getSelectedMenu() {
        Start start = MobileAppModel.getInstance().getCachedStart();
        String prefix = getTabId();
        if (start == null || prefix == null) return null;
        // The 0-based page maps to menu number page + 1, so page 1 reads the tab's _menu2_label
        // key.
        int page = viewPager != null ? viewPager.getCurrentItem() : getDefaultPosition();
        String label = start.get(prefix + "_menu" + (page + 1) + "_label");
        if (label == null) return null;
        // Falls back to the label itself when BaseBindingResources yields null.
        String text = new BaseBindingResources().get(label);
        return text != null ? text : label;
    }

    /** 0-based position of this tab in the tab bar ("tabName" is "tab<N>"), -1 outside it. */
    private int getTabPosition() {
        String tabName = getArguments() != null ? getArguments().getString("tabName") : null;
        // For example, tab3 gives 2, tab10 gives 9, and tab, tab0 or tabX give -1 (tab0 parses to
        // -1).
        if (tabName == null || !tabName.startsWith("tab")) return -1;
        try {
            return Integer.parseInt(tabName.substring(3)) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int getDefaultPosition() {
        Bundle args = getArguments();
        // The configured 1-based page, or 0 when it is absent.
        int menu = args != null ? args.getInt("menu", 0) : 0;
        // The page a link names (e.g. favorite_tab?menu=2) comes before the configured one.
        String linkMenu = args != null ? args.getString("scheme:menu") : null;
        if (linkMenu != null) {
            try {
                // A non-numeric scheme:menu is ignored, and the configured value stays.
                menu = Integer.parseInt(linkMenu);
            } catch (NumberFormatException ignored) {
            }
        }
        // Converts to 0-based and clamps below at 0: menu 3 gives 2, while a missing value, 0 or a
        // negative value gives 0.
        return Math.max(menu - 1, 0);
    }

    @NonNull
    private PageAdapter createPageAdapter() {
        PageAdapter adapter = new PageAdapter(getChildFragmentManager());
        Start start = MobileAppModel.getInstance().getCachedStart();
        String prefix = getTabId();
        // Without Start data or a tab id, the pager gets an empty adapter.
        if (start == null || prefix == null) return adapter;
        // Computed once and given to every page, so all pages receive the same default_position.
        int defaultPosition = getDefaultPosition();
        // Menu numbers are read from 1 until the first missing URL; with menu1, menu2 and menu4
        // configured, only two pages are made.
        for (int menu = 1; ; menu++) {
            String url = start.get(prefix + "_menu" + menu + "_url");
            if (url == null) break;
            String label = start.get(prefix + "_menu" + menu + "_label");
            // The title is the resolved label, else the raw label, else null.
            String title = label != null ? new BaseBindingResources().get(label) : null;
            // The page position is menu - 1, so menu3 becomes page 2.
            adapter.addPage(new MenuPage(url, menu - 1, defaultPosition, getTabPosition()),
                    title != null ? title : label);
        }
        return adapter;
    }

    /** One menu page: its screen is made from the link when the pager first shows it. */
    private static final class MenuPage implements PageAdapter.PageFactory {

        /**
         * These are captured when the adapter is built, so a recreated page gets the same values.
         */
        private final String url;
        private final int position;
        private final int defaultPosition;
        private final int tabPosition;

        MenuPage(@NonNull String url, int position, int defaultPosition, int tabPosition) {
            this.url = url;
            this.position = position;
            this.defaultPosition = defaultPosition;
            this.tabPosition = tabPosition;
        }

        @NonNull
        @Override
        public Fragment create() {
            Uri uri = new WebSchemeHandler.UrlBuilder(url).build();
            String host = uri.getHost();
            Bundle args = new Bundle();
            // Every query parameter becomes a String argument prefixed with scheme:, so ?menu=2
            // gives scheme:menu = "2"; for a repeated key only the first value is kept.
            for (String key : uri.getQueryParameterNames()) {
                args.putString("scheme:" + key, uri.getQueryParameter(key));
            }
            args.putInt("position", position);
            args.putInt("default_position", defaultPosition);
            args.putString(PageFragment.ARG_CONTENT_NAME, host);
            args.putInt(PageFragment.ARG_TAB_POSITION, tabPosition);
            // The host selects the fragment class; a null host or an unregistered one gives an
            // empty page.
            Class<?> klass = host != null ? ActivityRegistry.getInstance().getFragmentClasses().get(host) : null;
            if (klass == null) {
                // Keeps the positions of the other pages in line with the menu numbers.
                return new EmptyTabFragment();
            }
            // Screens that need linkage get the wrapper instead of a direct instance, given the
            // class name and the same args.
            if (ScreenChecker.requiresLinkage(host)) {
                return RequiredLinkageFragment.newInstance(klass.getName(), host,
                        new BaseBindingResources().nav_coupon, args);
            }
            try {
                // Needs an accessible no-arg constructor; otherwise an empty page is returned, as
                // for an unknown host.
                Fragment fragment = (Fragment) klass.newInstance();
                fragment.setArguments(args);
                return fragment;
            } catch (IllegalAccessException | java.lang.InstantiationException e) {
                return new EmptyTabFragment();
            }
        }
    }
}
