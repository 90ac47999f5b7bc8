/*
 * Exercises the API layer after a real launch. It covers the rerun after a token error, the
 * model's cached field and its observers, the client's use_cache response, and how error bodies
 * reach callbacks and dialogs. Each test starts from a reset local server and a fresh launch, so
 * the server's request log also holds the requests the running app makes. That is why requests are
 * picked out by an unusual limit value or by endpoint name. Result records each callback, and
 * await polls its done flag.
 */
package com.dorritor.ja.catalogue.models.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.LinkEntryTest;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListClient;
import com.dorritor.ja.catalogue.http.client.ApiClient;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.message.MessageList;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.error_handler.ErrorMessageDialog;
import com.dorritor.ja.catalogue.models.error_handler.ErrorMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import localapi.LocalApiServer;

/**
 * The API layer against the local server, after a launch has given the app an access token:
 * the token retry, the two caches and observers, and error bodies.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {
    private AppStart.Host host;
    private MainActivity main;
    private LocalApiServer server;

    /** Records what a callback got. */
    static class Result<T> implements ApiCallback<T> {
        /**
         * done is set by both callbacks and ok only by onSuccess, so a finished error leaves ok
         * false with code set.
         */
        boolean done;
        boolean ok;
        int code;
        /**
         * Holds the parsed success body or the error body, whichever callback ran last.
         */
        T body;

        @Override
        public void onSuccess(T b) {
            ok = done = true;
            body = b;
        }

        @Override
        public void onError(int c, T b) {
            done = true;
            code = c;
            body = b;
        }
    }

    @Before
    public void launch() throws Exception {
        server = LocalApiServer.start();
        server.reset();
        host = new AppStart.Host();
        LinkEntryTest.skipStartupDialog();
        main = LinkEntryTest.launchToTabs(host);
        // The handler's queue is emptied after the launch, so dialogs counted in a test come from
        // that test's own requests.
        ErrorMessageHandler.getInstance().clearQueue();
    }

    private <T> Result<T> await(Result<T> r) throws InterruptedException {
        // Polls for either callback for up to 15 seconds, then returns the same Result so the call
        // can be wrapped around a request.
        host.waitUntil("callback", () -> r.done, 15000);
        return r;
    }

    /** Message-list requests sent with that limit, as "... -> status". */
    private List<String> listRequests(int limit) {
        // Log entries end in "-> status". The space after the limit keeps a limit of 7 from
        // matching 70, and it also requires the limit to be the last query parameter.
        return server.getRequests().stream()
                .filter(s -> s.contains("read_message_list?") && s.contains("&limit=" + limit + " "))
                .collect(Collectors.toList());
    }

    private Result<MessageList> readMessages(int limit, RequestOptions... options) {
        Result<MessageList> r = new Result<>();
        // Null and 0 fill the two middle parameters; the options are passed on unchanged.
        MessageModel.getInstance().readMessageList(limit, null, 0, r, options);
        return r;
    }

    private List<ErrorMessageDialog> dialogs() {
        List<ErrorMessageDialog> shown = new ArrayList<>();
        // Only top-level fragments of the main activity are checked, and only those still added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorMessageDialog && f.isAdded()) shown.add((ErrorMessageDialog) f);
        }
        return shown;
    }

    @Test
    public void tokenErrorRerunsTheRequestOnceWithANewToken() throws Exception {
        // After expiring the tokens, the next request with the current token is answered 401.
        server.expireTokens();
        long tokenRequests = count("account/get_access_token");
        // The limit values 7 and 8 keep these calls' requests apart from the message-list reads
        // the running app makes itself.
        Result<MessageList> r = await(readMessages(7));
        // Other requests of the running app may renew the token too.
        assertTrue(count("account/get_access_token") > tokenRequests);
        assertTrue(r.ok);
        assertTrue(r.body.messages.length > 0);
        List<String> sent = listRequests(7);
        // Exactly two requests: the first sent with the expired token and answered 401, the rerun
        // answered 200 with a token the server now holds.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).endsWith("-> 401"));
        assertTrue(sent.get(1), sent.get(1).endsWith("-> 200"));
        assertNotEquals(token(sent.get(0)), token(sent.get(1)));
        assertTrue(server.getTokens().contains(token(sent.get(1))));

        // A token error on the rerun too reaches the callback, with no third request.
        server.expireTokens();
        // The request is not awaited yet, because the loop below must see the first request before
        // the rerun is sent.
        Result<MessageList> again = readMessages(8);
        long end = System.currentTimeMillis() + 10000;
        while (listRequests(8).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10); // the main looper stays paused, so the app has not answered the 401 yet
        }
        // Set only after the first request is logged, so the forced 401 lands on the rerun the app
        // sends with its new token.
        server.failNext("read_message_list", 401);
        await(again);
        assertFalse(again.ok);
        assertEquals(401, again.code);
        // One idle pass lets any work queued by the error run, so a third request would show up in
        // the count below.
        host.idleOnce();
        assertEquals(2, listRequests(8).size());
        assertTrue(listRequests(8).get(1).endsWith("-> 401"));
    }

    private long count(String part) {
        return server.getRequests().stream().filter(s -> s.contains(part)).count();
    }

    private static String token(String request) {
        // Keeps only the text between access_token= and the following &:
        // "...?access_token=abc&limit=7 -> 200" gives abc. A string with no such pair comes back
        // whole.
        return request.replaceAll(".*access_token=([^&]*)&.*", "$1");
    }

    @Test
    public void successFillsTheCachedFieldFirstAndUseCacheAnswersWithoutARequest() throws Exception {
        MessageModel model = MessageModel.getInstance();
        // Both the model and the client cache are cleared, so nothing is cached before this read
        // and it has to go to the network.
        model.clear();
        ApiClient.clearCache(ReadMessageListClient.class);
        assertNull(model.getCachedMessageList());
        List<MessageList> early = new ArrayList<>();
        // Registered before the read, so this observer hears the result when it arrives.
        model.registerMessageListObserver(early::add);
        MessageList[] cachedAtCallback = new MessageList[1];
        Result<MessageList> r = new Result<MessageList>() {
            @Override
            public void onSuccess(MessageList b) {
                // Reading the cache inside the callback shows that the cached field is already set
                // when onSuccess runs.
                cachedAtCallback[0] = model.getCachedMessageList();
                super.onSuccess(b);
            }
        };
        model.readMessageList(9, null, 0, r);
        await(r);
        assertSame(r.body, cachedAtCallback[0]);
        // The running app may read the list too: its answers reach the observers as well.
        assertTrue(early.stream().anyMatch(b -> b == r.body));
        List<MessageList> late = new ArrayList<>();
        model.registerMessageListObserver(late::add);
        // A late observer is called once at registration with the current cached list, not only on
        // later results.
        assertEquals(1, late.size());
        assertSame(model.getCachedMessageList(), late.get(0));

        // use_cache: the client's stored response, no new request; without it, the network.
        Result<MessageList> cached = await(readMessages(9, new RequestOptions("use_cache", true)));
        assertSame(r.body, cached.body);
        assertEquals(1, listRequests(9).size());
        Result<MessageList> fresh = await(readMessages(9));
        assertTrue(fresh.ok);
        // Without the option a new request is sent and parsed into a new object, raising the count
        // to 2.
        assertNotSame(r.body, fresh.body);
        assertEquals(2, listRequests(9).size());
    }

    @Test
    public void errorBodyReachesTheCallbackAndTheDialogUnlessNoErrorDialog() throws Exception {
        CollectionModel model = CollectionModel.getInstance();
        // failNext affects only the next create_favorite_item request; the server's failure body
        // carries the fixed message asserted below.
        server.failNext("create_favorite_item", 400);
        Result<CollectionApiStatus> quiet = new Result<>();
        model.createFavoriteItemWithoutErrorDialog("1-09", quiet);
        await(quiet);
        assertEquals(400, quiet.code);
        assertEquals("failure set by a test", quiet.body.message);
        // One idle pass lets a queued dialog appear before the check that none did.
        host.idleOnce();
        assertTrue(dialogs().isEmpty());

        server.failNext("create_favorite_item", 500);
        Result<CollectionApiStatus> shown = new Result<>();
        model.createFavoriteItem("1-09", shown);
        await(shown);
        assertEquals(500, shown.code);
        assertEquals("failure set by a test", shown.body.message);
        // The normal call shows the error body's message in a dialog as well as passing it to the
        // callback.
        host.waitUntil("error dialog", () -> dialogs().size() == 1, 5000);
        assertEquals("failure set by a test", dialogs().get(0).getMessage());
        ((AlertDialog) dialogs().get(0).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button must remove the dialog fragment.
        host.waitUntil("dialog closed", () -> dialogs().isEmpty(), 5000);
    }
}
