/*
 * Drives push handling end to end against LocalApiServer, with AppStart.Host standing in for the
 * platform. A data message goes through deliver to whichever service the manifest binds to
 * MESSAGING_EVENT. That service only schedules jobs, so nothing shows until runJobs runs each
 * pending job's JobService and waits for jobFinished. Notifications then land in the shadow
 * NotificationManager, where tap finds one by its text and replays its content intent through the
 * host. Token tests instead seed preferences or the FirebaseInstanceId store before host.launch,
 * which leads to the job under Constants.tokenJobId.
 */
package com.dorritor.ja.catalogue.components.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.SchemeReceiverActivity;
import com.dorritor.catalogue.components.search.store.StoreSearchActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import localapi.LocalApiServer;

/**
 * Push jobs from the app's own entries against the local API server: a push handed to the service
 * that owns MESSAGING_EVENT, a tap on its notification, a registration token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LocalApiServer server;
    private AppStart.Host host;
    private Application app;
    private JobScheduler scheduler;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        server = LocalApiServer.start();
        // The server is reset before each test so records from an earlier test are not seen.
        // failedTokenFetchKeepsRegisteredToken relies on this for its empty device list.
        server.reset();
        host = new AppStart.Host();
        app = RuntimeEnvironment.getApplication();
        // These are the application's JobScheduler and NotificationManager. runJobs drains the
        // first, while tap and the size checks read the second through its shadow.
        scheduler = app.getSystemService(JobScheduler.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void pushShowsNotificationOnNewsChannel() throws Exception {
        // With an image, the notification is posted from the image loader's callback.
        Notification n = push("m", "m007", "message", "10% off your next purchase in store.", "t", "1",
                "title", "A new coupon for you", "image_url", server.baseUrl() + "img/icon-coupon.png?w=96&h=96");
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(app.getString(R.string.text_app_notification_default_channel),
                app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName());
        // The collapsed layout is built from the notification's RemoteViews so the texts set on it
        // can be read back.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("A new coupon for you", ((TextView) view.findViewById(R.id.push_collapsed_title)).getText());
        assertEquals("10% off your next purchase in store.",
                ((TextView) view.findViewById(R.id.push_collapsed_message)).getText());
        // Handling the push also sets the "message" badge, here to the text N.
        assertEquals("N", BadgeManager.getInstance().getBadgeText("message"));
    }

    /** Each notification opens its own message, tapped in another order than they arrived. */
    @Test
    public void tappingNotificationsOpensEachMessageTarget() throws Exception {
        deliver("m", "m006", "message", "Opening hours and directions.", "t", "1");
        deliver("m", "m008", "message", "Up to 30% off selected knitwear this week.", "t", "1");
        runJobs();
        // Both notifications must be posted before tapping, since tap only searches the
        // notifications present at that moment.
        host.waitUntil("two notifications", () -> notifications.size() == 2, 10000);
        host.platformLifecycle = true;
        // m008's transition on the server is a web page: it opens the web screen on that page.
        tap("Up to 30% off selected knitwear this week.");
        host.waitUntil("page target", () -> host.top() instanceof WebViewContainerActivity, 30000);
        // The web target reaches the screen as the scheme:url extra, built from the server base
        // URL.
        assertEquals(server.baseUrl() + "web/news1", host.top().getIntent().getStringExtra("scheme:url"));
        // m006's transition on the server is app://storelocator.
        tap("Opening hours and directions.");
        host.waitUntil("message target", () -> host.top() instanceof StoreSearchActivity, 30000);
        // This target comes from the server at tap time, so the request log must contain m006's
        // transition call.
        assertTrue(server.getRequests().toString().contains("message/get_message_transition/m006"));
    }

    /** A message job scheduled beside the pending token job must not replace another message job. */
    @Test
    public void messageJobsBesideTokenJobKeepOwnIds() throws Exception {
        // Scheduling the token job first means both message jobs are scheduled while another job
        // is pending. Two notifications prove neither message job replaced the other; runJobs runs
        // the token job too.
        FCMTokenJobService.scheduleJob(app);
        deliver("m", "m001", "message", "Welcome");
        deliver("m", "m002", "message", "See what is new");
        runJobs();
        host.waitUntil("two notifications", () -> notifications.size() == 2, 10000);
    }

    @Test
    public void newTokenRegistersDeviceForPushSetting() throws Exception {
        // The token is seeded before launch so that getToken in the token job answers token-1
        // without Play services.
        storeToken("token-1");
        host.launch();
        host.waitUntil("token job", () -> scheduler.getPendingJob(Constants.tokenJobId) != null, 30000);
        runJobs();
        // The server keys device records by the hash the app keeps in AppPreferences.
        String hash = new AppPreferences(app).getDeviceHash();
        assertEquals("token-1", server.getDevices().get(hash).get("device_token"));

        // The setting written for the device is the one read back, and moves with its hash.
        AtomicInteger read = new AtomicInteger();
        MessageModel model = MessageModel.getInstance();
        // Writes the setting with false, then reads it back from inside the write's reply, so the
        // read always follows the write.
        model.updateNotificationSetting(false, body -> model.readNotificationSetting(
                settings -> read.set(settings.push_status)), false);
        // The counter starts at 0, so 0 means no reply yet. The value read back for the setting
        // written here is 2.
        host.waitUntil("setting read", () -> read.get() != 0, 10000);
        assertEquals(2, read.get());
        AtomicInteger moved = new AtomicInteger();
        // Moves the device record from the stored hash to hash-2. Both the token and the push
        // status 2 must follow it.
        model.putDeviceHash(hash, "hash-2", body -> moved.set(1));
        host.waitUntil("hash moved", () -> moved.get() == 1, 10000);
        assertEquals("token-1", server.getDevices().get("hash-2").get("device_token"));
        assertEquals(2, server.getPushStatus("hash-2"));
    }

    /** A token request that fails (no Play services here) keeps the token registered before. */
    @Test
    public void failedTokenFetchKeepsRegisteredToken() throws Exception {
        // A token is registered in preferences, but none is seeded in the FirebaseInstanceId
        // store, so the fetch in the token job fails.
        new AppPreferences(app).edit().putString("registration_id", "token-1").apply();
        host.launch();
        host.waitUntil("token job", () -> scheduler.getPendingJob(Constants.tokenJobId) != null, 30000);
        runJobs();
        assertEquals("token-1", new AppPreferences(app).getString("registration_id", null));
        // No registration reached the server, and the earlier token was left in place.
        assertTrue(server.getDevices().isEmpty());
    }

    private Notification push(String... data) throws Exception {
        deliver(data);
        runJobs();
        host.waitUntil("notification", () -> notifications.size() > 0, 10000);
        // Only the first notification is returned; callers push one message per test.
        return notifications.getAllNotifications().get(0);
    }

    /** Taps the notification showing message as the system does: its content intent starts the app. */
    private void tap(String message) throws Exception {
        for (Notification n : notifications.getAllNotifications()) {
            View view = n.contentView.apply(app, new FrameLayout(app));
            // Notifications are matched on the collapsed message text. Every match fires its
            // content intent, but only the next started activity is followed.
            if (message.contentEquals(((TextView) view.findViewById(R.id.push_collapsed_message)).getText())) {
                n.contentIntent.send();
            }
        }
        Intent tap = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager checks that the fired intent reaches
        // SchemeReceiverActivity. The host then starts it with that explicit class.
        ActivityInfo target = app.getPackageManager().resolveActivity(tap, 0).activityInfo;
        assertEquals(SchemeReceiverActivity.class.getName(), target.name);
        if (host.top() != null) host.controller(host.top()).pause(); // the screen shown goes to the back
        host.start(new Intent(tap).setClassName(target.packageName, target.name));
    }

    /** Hands a data message to the service the manifest declares for MESSAGING_EVENT, as FCM does. */
    private void deliver(String... data) throws Exception {
        // resolveService returns null when no service in this package declares the action, and the
        // test then fails here with a NullPointerException.
        String owner = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras are read in pairs, so data must have an even length; an odd count throws at
        // data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        ((FirebaseMessagingService) Robolectric.buildService(
                Class.forName(owner).asSubclass(FirebaseMessagingService.class), push).create().get())
                .handleIntent(push);
    }

    /** Runs the pending jobs as the platform would: each leaves the queue and its service runs it. */
    private void runJobs() throws Exception {
        // Only the jobs pending at this point run in this pass.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            // The job leaves the pending set before it runs, so getPendingJob for its id stays
            // null unless the job is scheduled again.
            scheduler.cancel(job.getId());
            JobService service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            // Only the job id and extras are passed; every other field is null, zero or false.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            // Each job must call jobFinished within 30 seconds before the next starts, so jobs run
            // one at a time in list order.
            host.waitUntil("job " + job.getId(), () -> shadowOf(service).getIsJobFinished(), 30000);
        }
    }

    /**
     * The host has no Play services to issue a token: stores one where FirebaseInstanceId keeps the
     * token the platform registered (its Store: default app "", scope "*" for "FCM", app version
     * code 1), as registration does before onNewToken. getToken then answers from it.
     */
    private void storeToken(String token) throws Exception {
        // getInstance is called first so the static store field is filled before get(null) reads
        // it.
        FirebaseInstanceId.getInstance();
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        // The private method is found by its exact five-String signature. If no method matches,
        // getDeclaredMethod throws NoSuchMethodException and the test fails.
        Method save = store.getClass().getDeclaredMethod("saveToken",
                String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The arguments follow the order given in the method comment, with the sender id from
        // resources in second place and the version "1" last.
        save.invoke(store, "", app.getString(R.string.gcm_sender_id), "*", token, "1");
    }
}
