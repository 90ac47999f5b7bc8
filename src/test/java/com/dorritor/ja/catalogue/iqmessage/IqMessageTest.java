/*
 * Checks that the IQ message manager, a singleton filled after launch, follows the server. The
 * test waits for message 1 and reads its text and link, then dismisses it. It then reloads the
 * first tab by URI and waits for message 2 and for the stored sort key.
 */
package com.dorritor.ja.catalogue.iqmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localapi.LocalApiServer;

/** The IQ message follows the server: the first one newer than the dismissed key, refreshed on reload. */
@RunWith(RobolectricTestRunner.class)
public class IqMessageTest {

    private static final long WAIT = 40000;

    @Test
    public void messageFollowsServer() throws Exception {
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        host.launch();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        MainActivity main = (MainActivity) host.top();
        IqMessageManager iq = IqMessageManager.getInstance();
        // The manager is filled asynchronously after launch, so the id is polled rather than read
        // once.
        host.waitUntil("first message", () -> iq.getMessageId() == 1, WAIT);
        assertTrue(iq.isEnabled());
        assertEquals("Need help finding a size?", iq.getMessageText());
        assertEquals("catalogueapp://iq?topic=size&source=iq", iq.getMessageUrl());

        // Right after dismissing, the manager holds no message until the next fetch.
        iq.dismiss(true);
        assertFalse(iq.hasMessage());
        main.getNavigator().handleUri(Uri.parse("app://tab1?reload=1"));
        // The second message is awaited only after the reload URI has been handled.
        host.waitUntil("next message after the reload", () -> iq.getMessageId() == 2, WAIT);
        assertEquals("catalogueapp://iq?topic=offers&source=iq", iq.getMessageUrl());
        // The dismissed position is kept under last_iq_message_sort_key; it reads 1000 here, while
        // 0 would mean nothing was stored.
        assertEquals(1000L, new AppPreferences(main).getLong("last_iq_message_sort_key", 0L));
    }
}
