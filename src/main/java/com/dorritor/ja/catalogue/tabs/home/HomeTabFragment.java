/*
 * Hosts the catalog tab: after activity creation it registers its child fragment manager with the
 * presenter, installs a page listener that saves the chosen menu position, and logs analytics for
 * the selected menu. The same logging also runs once at startup. On each resume, while this tab is
 * the current one, it shows or removes the linkage banner depending on whether a linkage is stored
 * in preferences. The linkageHandled flag is set either by the banner's dismissal callback or when
 * a stored linkage is found, and from then on the resume check is skipped.
 */
package com.dorritor.ja.catalogue.tabs.home;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;
import com.dorritor.catalogue.lifecycle.FirebaseTracker;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;

public class HomeTabFragment extends BaseTabFragment {

    /**
     * Starts false for each new instance; once true, onResume leaves the banner alone for the rest
     * of this fragment's life.
     */
    private boolean linkageHandled;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_catalog_tab_container;
    }

    @Override
    protected String getTabTag() {
        return "catalog_tab";
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/home/";
    }

    @Override
    public int getTabIndex() {
        return 3;
    }

    /**
     * LinkageBannerFragment.dismiss calls this when its parent is this fragment.
     */
    public void onLinkageBannerDismissed() {
        linkageHandled = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getPresenter().registerTabFragmentManager(R.id.tab_content6, TransitionManager.catalogTabId, getChildFragmentManager());

        setTabPageListener(new TabPageListener() {
            @Override
            public void onPageSelected(int position) {
                // The position goes to preferences and also into the arguments under "menu";
                // getArguments() must be non-null here or this throws.
                AppPreferences pref = new AppPreferences(requireContext());
                pref.saveCatalogMenuPosition(position);

                getArguments().putInt("menu", position);
                navigateToSelectedMenu();
            }
        });
        // Runs the same tracking for whatever menu is selected when the fragment is created.
        navigateToSelectedMenu();
    }

    private void navigateToSelectedMenu() {
        String name = getSelectedMenu();
        // A null or empty name logs nothing.
        if (!TextUtils.isEmpty(name)) {
            BaseBindingResources resources = new BaseBindingResources();

            String trackingPath = null;
            // Only the top menu also logs a Firebase selection through openPage. For example,
            // selecting menu_women only sets "/home_women/". A name matching no menu leaves
            // trackingPath null, so no tap is tracked.
            if (name.equals(resources.menu_top)) {
                openPage(Constants.homePath);
                trackingPath = "/home_home/";
            } else if (name.equals(resources.menu_women)) {
                trackingPath = "/home_women/";
            } else if (name.equals(resources.menu_men)) {
                trackingPath = "/home_men/";
            } else if (name.equals(resources.menu_kids)) {
                trackingPath = "/home_kids/";
            } else if (name.equals(resources.menu_baby)) {
                trackingPath = "/home_baby/";
            }

            if (trackingPath != null) {
                new GoogleAnalyticsTracker().trackTap(trackingPath, "/home/", false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only check the linkage banner while this tab is the one currently shown
        if (!linkageHandled
                && TransitionManager.findTabPosition(Uri.parse("exampleapp://catalog_tab").getHost()).first
                == getPresenter().getCurrentTabIndex()) {
            updateLinkageBanner();
        }
    }

    private void updateLinkageBanner() {
        AppPreferences pref = new AppPreferences(requireContext());
        // With no stored linkage the banner is shown again on each qualifying resume, replacing
        // any existing one. A stored linkage removes the banner and sets the flag, so later
        // resumes skip the check.
        if (pref.getLinkage() == null) {
            LinkageBannerFragment.showBanner(getChildFragmentManager());
        } else {
            LinkageBannerFragment.dismissBanner(getChildFragmentManager());
            linkageHandled = true;
        }
    }

    private void openPage(String page) {
        // Despite its name, this only logs a selection event under the home name and does not
        // navigate.
        new FirebaseTracker().logSelection(page, Constants.homeName);
    }
}
