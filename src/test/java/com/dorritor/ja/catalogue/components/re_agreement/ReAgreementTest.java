/*
 * Tests the re-agreement screen that launch shows to a linked member whose stored agreement
 * version is behind the version in the server's start data. setUp gives the start data an image
 * URL and version 2. openWithImage launches, waits for the screen and its image, and checks that
 * back does not close it. Each test then taps a button. Agree stores version 2 and returns to the
 * tabs. Unlink deletes the linkage on the server and locally, then closes the screen after a
 * delay. An unlink the server refuses gives the buttons back and changes nothing.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import localapi.LocalApiServer;

/** A linked member whose agreement is out of date agrees, or unlinks. */
@RunWith(RobolectricTestRunner.class)
public class ReAgreementTest {

    /**
     * Timeout for every host.waitUntil here.
     */
    private static final long WAIT = 40000;
    private LocalApiServer server;
    private AppStart.Host host;
    /**
     * Kept so a test can restart main after the screen has closed.
     */
    private Activity main;

    @Before
    public void setUp() {
        server = LocalApiServer.start();
        server.reset();
        // Together with version 2 below, this start data is what the screen shows and what
        // agreeing must store.
        server.setStart("re_agreement_ec_image_url", server.baseUrl() + "img/re-agreement.png?w=300&h=400");
        server.setStart("re_agreement_ec_version", "2");
        host = new AppStart.Host();
    }

    /** Launches to the re-agreement screen and waits until its image from the server is shown. */
    private ReAgreementActivity openWithImage() throws InterruptedException {
        main = host.launch();
        host.waitUntil("re-agreement screen", () -> host.top() instanceof ReAgreementActivity, WAIT);
        ReAgreementActivity screen = (ReAgreementActivity) host.top();
        host.controllerOf(main).pause().stop();
        // The agree button is waited on as the sign that the image has arrived; the next line
        // checks that it really is a bitmap.
        host.waitUntil("image", () -> screen.findViewById(R.id.agreeButton) != null
                && screen.findViewById(R.id.agreeButton).isEnabled(), WAIT);
        assertTrue(((ImageView) screen.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        // Back must not close the screen: the member can only leave by agreeing or unlinking.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        return screen;
    }

    @Test
    public void agreeStoresVersionAndLeadsToTabs() throws Exception {
        ReAgreementActivity screen = openWithImage();
        screen.findViewById(R.id.agreeButton).performClick();
        assertTrue(screen.isFinishing());
        // The stored version equals the server's 2, so the handler reading those preferences finds
        // no update needed.
        assertEquals(2, new AppPreferences(screen).getInt("re_agreement_ec_version", -1));
        assertFalse(new ReAgreementHandler(new AppPreferences(screen)).isUpdateNeeded());
        host.controllerOf(screen).pause().stop().destroy();
        // Restarting main lets startup go on to the tabs now that agreement is done.
        host.controllerOf(main).restart().resume();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
    }

    @Test
    public void unlinkClearsLinkage() throws Exception {
        ReAgreementActivity screen = openWithImage();
        assertNotNull(new AppPreferences(screen).getLinkage());
        screen.findViewById(R.id.unlinkButton).performClick();
        // Both sides change asynchronously, so the wait covers the server flag and the local
        // linkage together.
        host.waitUntil("unlinked", () -> !server.isLinked() && new AppPreferences(screen).getLinkage() == null, WAIT);
        host.idleOnce();
        // One idle pass is not enough to close the screen; advancing the main looper by 3 seconds
        // runs the delayed finish.
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertNull(new AppPreferences(screen).getLinkage());
        // With no linkage, no re-agreement is needed either.
        assertFalse(new ReAgreementHandler(new AppPreferences(screen)).isUpdateNeeded());
    }

    /** A failed unlink gives the buttons back and keeps the screen and the linkage. */
    @Test
    public void failedUnlinkKeepsScreen() throws Exception {
        ReAgreementActivity screen = openWithImage();
        // The next delete_linkage request answers 500, so this unlink fails.
        server.failNext("delete_linkage", 500);
        screen.findViewById(R.id.unlinkButton).performClick();
        // The buttons are disabled while the request is running and come back only after the
        // failure.
        assertFalse(screen.findViewById(R.id.agreeButton).isEnabled());
        host.waitUntil("buttons back", () -> screen.findViewById(R.id.agreeButton).isEnabled(), WAIT);
        assertTrue(server.isLinked());
        assertNotNull(new AppPreferences(screen).getLinkage());
        assertFalse(screen.isFinishing());
    }
}
