/*
 * Checks that errors passed to the application's onError are queued and shown one dialog at a
 * time. The test launches to the tabs, empties the handler's queue and raises two errors back to
 * back. It then closes each dialog with its positive button and waits for the next, so the display
 * order follows the order of the onError calls.
 */
package com.dorritor.ja.catalogue.models.error_handler;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.LinkEntryTest;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.helpers.errors.ErrorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import localapi.LocalApiServer;

/** API errors are shown one dialog at a time; the next waits until the shown one is closed. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageHandlerTest {

    /** Error bodies carry their text in a public "message" field. */
    public static class Body {
        /**
         * The dialog messages in the test are compared with this text.
         */
        public String message;

        Body(String message) {
            this.message = message;
        }
    }

    /**
     * Lists the added ErrorMessageDialog fragments at the top level of the main activity; child
     * managers are not searched.
     */
    private static List<ErrorMessageDialog> shown(MainActivity main) {
        List<ErrorMessageDialog> dialogs = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorMessageDialog && f.isAdded()) dialogs.add((ErrorMessageDialog) f);
        }
        return dialogs;
    }

    @Test
    public void errorsQueueBehindTheShownDialog() throws Exception {
        LocalApiServer.start().reset();
        AppStart.Host host = new AppStart.Host();
        LinkEntryTest.skipStartupDialog();
        MainActivity main = LinkEntryTest.launchToTabs(host);
        // Emptied after the launch so that only the two errors raised below are queued.
        ErrorMessageHandler.getInstance().clearQueue();

        // Both errors are raised before any idling, so the second arrives while the first is still
        // pending.
        MainApplication.getInstance().onError(new ErrorResult<>(500, new Body("first")));
        MainApplication.getInstance().onError(new ErrorResult<>(503, new Body("second")));
        host.idleOnce();
        // One idle pass shows only the first error; the second stays in the queue.
        assertEquals(1, shown(main).size());
        assertEquals("first", shown(main).get(0).getMessage());

        ((AlertDialog) shown(main).get(0).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the count and the text are checked, so a first dialog that never closed cannot pass
        // as the second.
        host.waitUntil("second dialog", () -> shown(main).size() == 1
                && "second".equals(shown(main).get(0).getMessage()), 5000);

        ((AlertDialog) shown(main).get(0).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the last dialog leaves nothing queued to show.
        host.waitUntil("no dialog", () -> shown(main).isEmpty(), 5000);
    }
}
