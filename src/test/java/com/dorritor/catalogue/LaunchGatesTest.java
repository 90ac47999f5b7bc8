/*
 * Runs first starts whose Start answer names a tutorial URL, an agreement URL or both, and follows
 * the shopper through those screens to the four tabs. Each test overrides Start on a reset local
 * server before launching, then waits with ColdStartTest's helpers and its WAIT bound. Web pages
 * are driven by loading URLs into their WebView through LoginActivityTest.load. Menu item 100 is
 * the skip these tests tap to leave a gate, and back is pressed to show that a gate stays on top.
 */
package com.dorritor.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementActivity;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementFragment;
import com.dorritor.ja.catalogue.components.limited_webview.login.LinkageFragment;
import com.dorritor.ja.catalogue.components.limited_webview.login.LoginActivityTest;
import com.dorritor.ja.catalogue.components.limited_webview.tutorial.TutorialActivity;
import com.dorritor.ja.catalogue.components.limited_webview.tutorial.TutorialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localapi.LocalApiServer;

/** Launch gates of the first start: tutorial with skip, and agreement. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGatesTest {

    private LocalApiServer server;
    private AppStart.Host host;

    @Before
    public void setUp() {
        server = LocalApiServer.start();
        server.reset();
        host = new AppStart.Host();
        host.platformLifecycle = true;
    }

    /** Taps the agreement page's accept link: the server records it and sends the page on. */
    private void acceptAgreement(Activity screen) throws Exception {
        // Idling first lets the page fragment and its WebView exist before the lookup below.
        host.idleOnce();
        WebView web = screen.findViewById(R.id.mainContents).findViewById(R.id.webView);
        // Loading the agreed URL makes the server record the agreement. Its next parameter is what
        // sends the page on to the linkage page.
        LoginActivityTest.load(web, server.baseUrl() + "web/agreed?next=linkage");
        assertTrue(server.isAgreed());
    }

    /** Start names a tutorial: it comes up first; skip leads to the tabs, and it is not shown again. */
    @Test
    public void tutorialThenSkipToTabs() throws Exception {
        String url = server.baseUrl() + "web/tutorial";
        server.setStart("tutorial_url", url);
        host.launch();
        host.waitUntil("tutorial", () -> host.top() instanceof TutorialActivity, ColdStartTest.WAIT);
        Activity tutorial = host.top();
        host.idleOnce();
        WebViewFragment page = (WebViewFragment) ((TutorialActivity) tutorial).getNavigator().findFragmentById(R.id.mainContents);
        assertTrue(page instanceof TutorialFragment);
        // The tutorial page takes its URL under "url", while the agreement page in
        // agreementBeforeTabs takes it under "scheme:url".
        assertEquals(url, page.getArguments().getString("url"));
        tutorial.onBackPressed();
        // Back leaves the tutorial on top, so the only way past it is skip.
        assertSame(tutorial, host.top());

        shadowOf(tutorial).clickMenuItem(100);
        host.waitUntil("tabs after the skip", () -> ColdStartTest.tabs(host.top()) == 4, ColdStartTest.WAIT);
        // The shown flag is stored, and the relaunch below can only reach four tabs if the
        // tutorial does not come up again, since tabs counts 0 for any other screen.
        assertTrue(TutorialActivity.isTutorialShown(tutorial));
        ColdStartTest.relaunchToTabs(host);
    }

    /** The tutorial comes back after its process was gone, before Start is fetched again. */
    @Test
    public void tutorialRecreatedBeforeStart() throws Exception {
        String url = server.baseUrl() + "web/tutorial";
        server.setStart("tutorial_url", url);
        host.launch();
        host.waitUntil("tutorial", () -> host.top() instanceof TutorialActivity, ColdStartTest.WAIT);
        // The wait lets every start-up answer arrive before the models are cleared. Otherwise a
        // late answer could refill them and hide a missing rebuild.
        host.settle(host.top(), ColdStartTest.WAIT); // the start-up's answers are all in
        // Clearing the models and recreating the activity acts as a process restart. The tutorial
        // page must be rebuilt from the activity's own state before Start is fetched again.
        MainApplication.getInstance().clearAllModels();
        host.controllerOf(host.top()).recreate();
        host.idleOnce();
        TutorialActivity tutorial = (TutorialActivity) host.top();
        assertTrue(tutorial.getNavigator().findFragmentById(R.id.mainContents) instanceof TutorialFragment);
    }

    /** Skip leads to the agreement page, then the linkage page; skip there ends both gates. */
    @Test
    public void tutorialLeadsThroughAgreement() throws Exception {
        server.setStart("tutorial_url", server.baseUrl() + "web/tutorial");
        server.setStart("agreement_url", server.baseUrl() + "web/agreement");
        host.launch();
        host.waitUntil("tutorial", () -> host.top() instanceof TutorialActivity, ColdStartTest.WAIT);
        TutorialActivity tutorial = (TutorialActivity) host.top();
        host.idleOnce();
        // Skip inside the tutorial swaps the page within the same activity, so the agreement page
        // is looked up through the tutorial's navigator.
        shadowOf(tutorial).clickMenuItem(100);
        host.waitUntil("agreement page", () -> tutorial.getNavigator().findFragmentById(R.id.mainContents)
                instanceof AgreementFragment, ColdStartTest.WAIT);
        // The agreement page lives inside the tutorial activity, so the accept link is loaded
        // there.
        acceptAgreement(tutorial);
        host.waitUntil("linkage page", () -> tutorial.getNavigator().findFragmentById(R.id.mainContents)
                instanceof LinkageFragment, ColdStartTest.WAIT);
        // The second skip, on the linkage page, ends both gates at once.
        shadowOf(tutorial).clickMenuItem(100);
        host.waitUntil("tabs after the gates", () -> ColdStartTest.tabs(host.top()) == 4, ColdStartTest.WAIT);
        assertTrue(AgreementActivity.isAgreementShown(tutorial));
    }

    /** Start names an agreement page: it is shown as a modal that back does not close; once past it, the tabs. */
    @Test
    public void agreementBeforeTabs() throws Exception {
        String url = server.baseUrl() + "web/agreement";
        server.setStart("agreement_url", url);
        host.launch();
        host.waitUntil("agreement", () -> host.top() instanceof AgreementActivity, ColdStartTest.WAIT);
        AgreementActivity agreement = (AgreementActivity) host.top();
        host.idleOnce();
        WebViewFragment page = (WebViewFragment) agreement.getNavigator().findFragmentById(R.id.mainContents);
        assertTrue(page instanceof AgreementFragment);
        // The agreement page receives the URL named by Start unchanged.
        assertEquals(url, page.getArguments().getString("scheme:url"));
        agreement.onBackPressed();
        // The modal does not close on back.
        assertSame(agreement, host.top());

        // The accepted page leads on to the linkage page, where the modal may be closed.
        acceptAgreement(agreement);
        host.waitUntil("linkage page", () -> agreement.getNavigator().findFragmentById(R.id.mainContents)
                instanceof LinkageFragment, ColdStartTest.WAIT);
        // Skip becomes available only on the linkage page, after the agreement is accepted.
        shadowOf(agreement).clickMenuItem(100);
        host.waitUntil("tabs after the agreement", () -> ColdStartTest.tabs(host.top()) == 4, ColdStartTest.WAIT);
        assertTrue(AgreementActivity.isAgreementShown(agreement));
        // The relaunch reaches the tabs only if the agreement is not shown again.
        ColdStartTest.relaunchToTabs(host);
    }
}
