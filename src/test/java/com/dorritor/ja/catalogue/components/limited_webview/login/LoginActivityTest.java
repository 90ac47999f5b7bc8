/*
 * Checks that a first start with no linkage reaches the login screen, and that reaching the linked
 * page and then closing the screen leaves a stored linkage and the tab screen. The static load
 * helper imitates a page navigation under Robolectric. It asks the view's client first, records
 * the URL, fetches it over HTTP without following redirects, and passes any Location header back
 * through itself. That way each server redirect reaches the client just as a real page load would.
 */
package com.dorritor.ja.catalogue.components.limited_webview.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import localapi.LocalApiServer;

/** The login / account-linkage screen of an unlinked first start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Timeout handed to every host.waitUntil call in this test.
     */
    static final long WAIT = 40000;

    /**
     * The web view loads url as a page would: Robolectric's WebView records it, the request goes to the server, and
     * a redirect goes through the web view's client again.
     */
    public static void load(WebView view, String url) throws Exception {
        // When the client takes the URL (returns true), nothing is recorded or fetched, as a web
        // view does when its client handles the navigation.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so that each hop passes shouldOverrideUrlLoading;
            // automatic following would hide the target from the client.
            connection.setInstanceFollowRedirects(false);
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
            if (connection.getHeaderField("Location") != null) {
                // The target goes through the whole routine again, so a chain of redirects is
                // walked hop by hop until a response carries no Location.
                load(view, connection.getHeaderField("Location"));
            }
        }
    }

    /** The linkage page comes up; linking in it and closing the screen stores the linkage, and the tabs follow. */
    @Test
    public void linkageStoredAfterLogin() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        server.reset();
        // With the server unlinked, startup takes the login route, which the wait below depends
        // on.
        server.setLinked(false);
        AppStart.Host host = new AppStart.Host();
        Activity main = host.launch();
        host.waitUntil("login screen", () -> host.top() instanceof LoginActivity, WAIT);
        LoginActivity login = (LoginActivity) host.top();
        // Main is moved to stopped while login covers it, and restarted once login has closed.
        host.controllerOf(main).pause().stop();
        host.idleOnce();
        WebView web = login.findViewById(R.id.mainContents).findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "web/login", shadowOf(web).getLastLoadedUrl());
        assertNull(new AppPreferences(login).getLinkage());

        // The page's form leads to the linked page; the user then closes the screen.
        load(web, server.baseUrl() + "web/linked?email=a%40b.example");
        // Only the request that load sends lets the server see the linking; the view's recorded
        // URL alone would not.
        assertTrue(server.isLinked());
        // clickMenuItem returns true only when the item was handled; handling it finishes the
        // screen.
        assertTrue(shadowOf(login).clickMenuItem(101));
        assertTrue(login.isFinishing());
        host.controllerOf(login).pause().stop().destroy();
        host.controllerOf(main).restart().resume();
        // The linkage is stored after main resumes, not at once, hence the wait.
        host.waitUntil("linkage stored", () -> new AppPreferences(login).getLinkage() != null, WAIT);
        assertTrue(LoginActivity.isLoginShown(login));
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        assertTrue(new AppPreferences(login).getLinkage().contains("L-0001"));
    }
}
