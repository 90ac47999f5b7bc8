/*
 * Covers the coupon page's linkage gate, from an unlinked launch through linking and back to the
 * page. It also supplies helpers the home-tab tests reuse: a depth-first fragment finder, a tab
 * tapper, a tabs-ready check and an unlinked launch. The test opens the coupon page by URI and
 * follows the linkage button to a web page. It then loads the linked address in that page and
 * replays the lifecycle of returning to the main activity. Every wait polls with the same 40
 * second limit, and the later checks look inside the page's own child fragment manager.
 */
package com.dorritor.ja.catalogue.fragments.linkage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponFragment;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.components.limited_webview.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localapi.LocalApiServer;

/** The coupon page needs a linked account: the linkage page for an unlinked member, then its content. */
@RunWith(RobolectricTestRunner.class)
public class RequiredLinkageTest {

    /**
     * Limit in milliseconds for every wait in this class and in the callers of launchUnlinked.
     */
    static final long WAIT = 40000;

    /** The first fragment of that type under the manager, searched depth first; null if none. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Fragments are checked in manager order, and a match at this level wins before any of its
        // children are searched.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            // Child managers are only read from added fragments; a fragment that is not added is
            // skipped along with its whole subtree.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Taps the tab at that index as a member would. */
    public static void tapTab(Activity main, int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
    }

    /** True when the activity shows the four tabs. */
    public static boolean tabsShown(Activity a) {
        // Any other activity, a missing tab widget, or a tab count other than four gives false, so
        // waits keep polling until the main screen is complete.
        return a instanceof MainActivity && a.findViewById(android.R.id.tabs) != null
                && ((TabWidget) a.findViewById(android.R.id.tabs)).getTabCount() == 4;
    }

    /** Launches an unlinked app whose login screen was already shown, to the tabs. */
    public static MainActivity launchUnlinked(AppStart.Host host) throws InterruptedException {
        // Server state is set before the launch, so the app sees an unlinked account from its
        // first requests.
        LocalApiServer.start().reset();
        LocalApiServer.get().setLinked(false);
        // Written before host.launch so the launch already reads the flag.
        new AppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("login.shown", true).apply();
        host.launch();
        host.waitUntil("tabs", () -> tabsShown(host.top()), WAIT);
        // The cast holds because tabsShown accepts only a MainActivity.
        return (MainActivity) host.top();
    }

    @Test
    public void placeholderUntilLinkedThenContent() throws Exception {
        AppStart.Host host = new AppStart.Host();
        MainActivity main = launchUnlinked(host);
        // Index 1 is the second tab; one idle pass lets the tab switch run before the URI is
        // handled.
        tapTab(main, 1);
        host.idleOnce();
        main.getNavigator().handleUri(Uri.parse("app://coupons?transition=push"));
        FragmentManager fm = main.getSupportFragmentManager();
        // The lookup is repeated in each condition because the fragment and its view can appear on
        // different polls, and the placeholder must actually be on screen.
        host.waitUntil("coupon page", () -> find(fm, RequiredLinkageFragment.class) != null
                && find(fm, RequiredLinkageFragment.class).getView() != null
                && find(fm, RequiredLinkageFragment.class).getView().findViewById(R.id.placeholder).isShown(), WAIT);
        RequiredLinkageFragment page = find(fm, RequiredLinkageFragment.class);
        // While the account is unlinked, the page holds no coupon content in its child manager.
        assertEquals(null, find(page.getChildFragmentManager(), CouponFragment.class));

        // The linkage button opens the linkage page; the member links there and closes it.
        page.getView().findViewById(R.id.linkageButton).performClick();
        host.waitUntil("linkage page", () -> host.top() instanceof WebViewContainerActivity, WAIT);
        Activity web = host.top();
        host.idleOnce();
        WebView view = web.findViewById(R.id.webView);
        // The linkage page starts at the server's web/login path.
        assertEquals(LocalApiServer.get().baseUrl() + "web/login", shadowOf(view).getLastLoadedUrl());
        // Loading web/linked in the view stands for the member finishing the linkage there.
        LoginActivityTest.load(view, LocalApiServer.get().baseUrl() + "web/linked");
        // These calls replay the return from the web page: main pauses and stops, the web activity
        // finishes and is destroyed, then main restarts and resumes before the content check.
        host.controllerOf(main).pause().stop();
        web.finish();
        host.controllerOf(web).pause().stop().destroy();
        host.controllerOf(main).restart().resume();

        // The content counts only once the coupon fragment is resumed inside the page's child
        // manager, not merely added.
        host.waitUntil("content", () -> find(page.getChildFragmentManager(), CouponFragment.class) != null
                && find(page.getChildFragmentManager(), CouponFragment.class).isResumed(), WAIT);
        assertEquals(View.GONE, page.getView().findViewById(R.id.placeholder).getVisibility());
        // A linkage is now stored in the app preferences.
        assertNotNull(new AppPreferences(main).getLinkage());
        // The thread waiting for the content's resume has been woken and is done.
        host.waitUntil("wait thread done", () -> page.threads.isEmpty(), WAIT);
    }
}
