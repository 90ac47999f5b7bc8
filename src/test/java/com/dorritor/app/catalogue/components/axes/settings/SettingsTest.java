/*
 * Runs one Robolectric test that drives the real app through AppStart.Host against the local API
 * server. It opens the second tab and picks Settings from the side menu. It then checks the push
 * switch against the server's stored status, the location switch through its dialog and a denied
 * permission, and that a settings row opens the help page. Each step idles the main looper until a
 * condition holds, with a 40-second limit.
 */
package com.dorritor.app.catalogue.components.axes.settings;

import static com.dorritor.catalogue.components.search.store.StoreSearchTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.MainToolbarTest;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import localapi.LocalApiServer;

/**
 * The settings screen, from the side menu: the push switch round-trips through the server; a failed write
 * keeps the old state; the location switch follows what is stored after the shopper's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final long WAIT = 40000;

    @Test
    public void pushSwitchRoundTripsThroughServer() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        // Clears what an earlier test left on the shared server, so push status and queued
        // failures start fresh.
        server.reset();
        AppStart.Host host = new AppStart.Host();
        host.launch();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        MainActivity main = (MainActivity) host.top();
        // Index 1 is the second tab, from which the side menu is reached.
        RequiredLinkageTest.tapTab(main, 1);
        host.idleOnce();
        MainToolbarTest.tapSideMenu(host, main, "Settings");
        host.waitUntil("settings", () -> RequiredLinkageTest.find(main.getSupportFragmentManager(), SettingsFragment.class) != null
                && RequiredLinkageTest.find(main.getSupportFragmentManager(), SettingsFragment.class).isResumed(), WAIT);
        ViewGroup rows = RequiredLinkageTest.find(main.getSupportFragmentManager(), SettingsFragment.class)
                .getView().findViewById(R.id.container);
        // The rows are rebuilt on back-stack changes: look the switch up each time.
        Supplier<CompoundButton> push = () -> rows.getChildAt(0).findViewById(R.id.switchOnOff);
        String hash = new AppPreferences(main).getDeviceHash();
        // push, location, three settings rows, two account rows
        assertEquals(7, rows.getChildCount());
        // The switch turns on only after the server's status has been read, so it is awaited
        // rather than asserted.
        host.waitUntil("push read from the server", () -> push.get().isChecked(), WAIT);

        push.get().performClick();
        // Waits for the server to record status 2, the value this test treats as off.
        host.waitUntil("off on the server", () -> server.getPushStatus(hash) == 2, WAIT);
        host.idleOnce();
        assertFalse(push.get().isChecked());

        // Queues a 500 for the next update_notification_setting request, so the click below fails
        // its write.
        server.failNext("update_notification_setting", 500);
        push.get().performClick();
        // Log entries end with the status they were answered with, so this waits for the failed
        // call itself rather than for a delay.
        host.waitUntil("failed write answered", () -> server.getRequests().stream()
                .anyMatch(r -> r.contains("/update_notification_setting") && r.endsWith("-> 500")), WAIT);
        host.waitUntil("switch back off", () -> !push.get().isChecked(), WAIT);
        // The server still holds 2 after the failed write, so the switch returning to off matches
        // it.
        assertEquals(2, server.getPushStatus(hash));

        // The location switch shows what is stored once the shopper cancels the dialog or refuses the permission.
        Supplier<CompoundButton> location = () -> rows.getChildAt(1).findViewById(R.id.switchOnOff);
        location.get().performClick();
        host.idleOnce();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(location.get().isChecked());
        location.get().performClick();
        host.idleOnce();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Two denial results are passed, one for each of the two permissions the test expects to
        // have been requested.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.idleOnce();
        assertFalse(location.get().isChecked());

        // A settings row opens its page.
        rows.getChildAt(4).performClick();
        // Child 4 is the third settings row after push and location; its click starts a web
        // container activity, which idling brings to the top.
        host.waitUntil("help page", () -> host.top() instanceof WebViewContainerActivity, WAIT);
        // The page's URL arrives as the scheme:url extra.
        assertTrue(host.top().getIntent().getStringExtra("scheme:url").endsWith("/web/help"));
    }
}
