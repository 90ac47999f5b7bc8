/*
 * Checks the home tab's linkage banner for unlinked and linked launches. It also checks that
 * putting up a new banner on each resume leaves the size of the back-stack listener list
 * unchanged. It reuses RequiredLinkageTest's helpers for the unlinked launch, tab taps and the
 * depth-first fragment search. The androidx private listener list is read by reflection.
 */
package com.dorritor.ja.catalogue.tabs.home;

import static org.junit.Assert.assertEquals;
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

import java.lang.reflect.Field;
import java.util.List;

import localapi.LocalApiServer;

/** The home tab's linkage banner shows to unlinked members only. */
@RunWith(RobolectricTestRunner.class)
public class LinkageBannerTest {

    private static final long WAIT = 40000;

    /**
     * Searches depth first from the activity's manager, so a banner inside child managers is found
     * too; returns null if there is none.
     */
    private static LinkageBannerFragment banner(MainActivity main) {
        return RequiredLinkageTest.find(main.getSupportFragmentManager(), LinkageBannerFragment.class);
    }

    @Test
    public void bannerForUnlinkedOpensLinkagePage() throws Exception {
        AppStart.Host host = new AppStart.Host();
        MainActivity main = RequiredLinkageTest.launchUnlinked(host);
        // Index 2 is the third tab, where the banner is expected for an unlinked member.
        RequiredLinkageTest.tapTab(main, 2);
        host.waitUntil("banner", () -> banner(main) != null && banner(main).getView() != null
                && banner(main).getView().isShown(), WAIT);
        banner(main).getView().findViewById(R.id.linkageButton).performClick();
        host.waitUntil("linkage page", () -> host.top() instanceof WebViewContainerActivity, WAIT);
    }

    /** Each resume of the home tab puts up a new banner; the ones replaced leave no listener behind. */
    @Test
    public void replacedBannersLeaveNoListeners() throws Exception {
        AppStart.Host host = new AppStart.Host();
        MainActivity main = RequiredLinkageTest.launchUnlinked(host);
        RequiredLinkageTest.tapTab(main, 2);
        host.waitUntil("banner", () -> banner(main) != null && banner(main).isResumed(), WAIT);
        // The manager holding the banner; its listener count, taken once the first banner is
        // resumed, is the baseline.
        FragmentManager home = banner(main).getParentFragmentManager();
        int listeners = backStackListeners(home);
        for (int i = 0; i < 3; i++) {
            LinkageBannerFragment shown = banner(main);
            // A pause and resume of the main activity must bring a different banner instance, and
            // the wait also requires it to be resumed.
            host.controller(main).pause().resume();
            host.waitUntil("new banner", () -> banner(main) != null && banner(main) != shown
                    && banner(main).isResumed(), WAIT);
        }
        // After three replacements the count must equal the baseline, so no listener is left
        // behind per replaced banner.
        assertEquals(listeners, backStackListeners(home));
    }

    private static int backStackListeners(FragmentManager fm) throws ReflectiveOperationException {
        // mBackStackChangeListeners is a private androidx field; this depends on that name and on
        // the field holding a List.
        Field field = FragmentManager.class.getDeclaredField("mBackStackChangeListeners");
        field.setAccessible(true);
        return ((List<?>) field.get(fm)).size();
    }

    @Test
    public void noBannerForLinked() throws Exception {
        // The server is reset without setLinked(false), which is the linked launch this test
        // expects.
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        host.launch();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        MainActivity main = (MainActivity) host.top();
        RequiredLinkageTest.tapTab(main, 2);
        host.waitUntil("home tab", () -> RequiredLinkageTest.find(main.getSupportFragmentManager(),
                HomeTabFragment.class) != null && RequiredLinkageTest.find(main.getSupportFragmentManager(),
                HomeTabFragment.class).isResumed(), WAIT);
        // After the home tab resumes, one more idle pass lets a banner appear if one were coming,
        // before asserting none did.
        host.idleOnce();
        assertNull(banner(main));
    }
}
