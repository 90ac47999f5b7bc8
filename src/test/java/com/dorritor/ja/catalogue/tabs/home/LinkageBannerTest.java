package com.dorritor.ja.catalogue.tabs.home;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localapi.LocalApiServer;

/** J24: the home tab's linkage banner shows to unlinked members only. */
@RunWith(RobolectricTestRunner.class)
public class LinkageBannerTest {

    private static final long WAIT = 40000;

    private static LinkageBannerFragment banner(MainActivity main) {
        return RequiredLinkageTest.find(main.getSupportFragmentManager(), LinkageBannerFragment.class);
    }

    @Test
    public void bannerForUnlinkedOpensLinkagePage() throws Exception {
        AppStart.Host host = new AppStart.Host();
        MainActivity main = RequiredLinkageTest.launchUnlinked(host);
        RequiredLinkageTest.tapTab(main, 2);
        host.waitUntil("banner", () -> banner(main) != null && banner(main).getView() != null
                && banner(main).getView().isShown(), WAIT);
        banner(main).getView().findViewById(R.id.linkageButton).performClick();
        host.waitUntil("linkage page", () -> host.top() instanceof WebViewContainerActivity, WAIT);
    }

    @Test
    public void noBannerForLinked() throws Exception {
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        host.launch();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        MainActivity main = (MainActivity) host.top();
        RequiredLinkageTest.tapTab(main, 2);
        host.waitUntil("home tab", () -> RequiredLinkageTest.find(main.getSupportFragmentManager(),
                HomeTabFragment.class) != null && RequiredLinkageTest.find(main.getSupportFragmentManager(),
                HomeTabFragment.class).isResumed(), WAIT);
        host.idleOnce();
        assertNull(banner(main));
    }
}
