/*
 * Tests four parts of StartupManager: the launch-type rule, the retry guard, listener notification
 * during self-removal, and prefetch counting under concurrency. The private methods
 * determineLaunchType and notifyStageChanged are reached by reflection. Preferences are written
 * straight into the app's current and old files before each check. The prefetch test runs real
 * prefetch and callback objects on six threads at once. They all share one PrefetchTask and one
 * count array, and the total is compared with the number of calls.
 */
package com.dorritor.ja.catalogue.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout;
import com.dorritor.ja.catalogue.models.api.story.TopicList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

/** The launch-type rule and the retry rule of the startup sequence. */
@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {

    /**
     * JUnit creates a new instance of this class for each test method, so every test gets its own
     * manager built on the Robolectric application.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final StartupManager startup = new StartupManager(app);

    private StartupManager.LaunchType launchType() throws Exception {
        // determineLaunchType is private, so it is looked up and made accessible before being
        // invoked on the manager above.
        Method m = StartupManager.class.getDeclaredMethod("determineLaunchType");
        m.setAccessible(true);
        return (StartupManager.LaunchType) m.invoke(startup);
    }

    private void legacyCertificate(String id) {
        // The legacy id goes into the Old preference file, not the current one.
        new AppPreferences(app, AppPreferences.PreferenceFile.Old).edit().putString("certificate_id", id).apply();
    }

    @Test
    public void launchTypeNeedsAllFourIdentityKeys() throws Exception {
        // With no keys stored at all, the launch counts as a first launch.
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        AppPreferences prefs = new AppPreferences(app);
        prefs.edit().putString("uqapp_login_hash", "l").putString("uqapp_device_hash", "d")
                .putString("channeluid", "c").apply();
        // Three of the four keys still give FirstLaunch; adding uqapp_user_secret below makes it
        // NormalLaunch.
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        prefs.edit().putString("uqapp_user_secret", "s").apply();
        assertEquals(StartupManager.LaunchType.NormalLaunch, launchType());
    }

    @Test
    public void legacyCertificateOfThirteenCharactersIsVersionUp() throws Exception {
        legacyCertificate("123456789012");
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        // Twelve characters gave FirstLaunch above, while thirteen give VersionUpLaunch.
        legacyCertificate("1234567890123");
        assertEquals(StartupManager.LaunchType.VersionUpLaunch, launchType());
    }

    @Test
    public void retryOnlyAfterFailure() {
        assertFalse(startup.hasFailed());
        // With no failure recorded, retrying starts nothing: the launch type stays null and
        // startup is not complete.
        startup.retryIfFailed();
        assertEquals(null, startup.getLaunchType());
        assertFalse(StartupManager.isStartupComplete());
    }

    /** Every listener hears a stage change, also when each removes itself on hearing it. */
    @Test
    public void listenersRemovingThemselvesAreAllNotified() throws Exception {
        // Each listener hears stage 0 when it is added and stage 1 from the reflective call below,
        // so the two latches keep the two events apart.
        CountDownLatch added = new CountDownLatch(2);
        CountDownLatch heard = new CountDownLatch(2);
        // Held here: the manager keeps its listeners weakly.
        StartupManager.StartupListener[] listeners = new StartupManager.StartupListener[2];
        for (int i = 0; i < 2; i++) {
            listeners[i] = new StartupManager.StartupListener() {
                @Override
                public void onStageChanged(int stage) {
                    if (stage == 0) {
                        added.countDown();
                    } else {
                        // A listener removing itself during the notification must not stop the
                        // other one from hearing stage 1.
                        startup.removeListener(this);
                        heard.countDown();
                    }
                }
            };
            startup.addListener(listeners[i]);
        }
        // Timed awaits let the notifications come on any thread; both listeners must report within
        // 10 seconds.
        assertTrue(added.await(10, TimeUnit.SECONDS));
        Method notify = StartupManager.class.getDeclaredMethod("notifyStageChanged", int.class);
        notify.setAccessible(true);
        notify.invoke(startup, 1);
        assertTrue(heard.await(10, TimeUnit.SECONDS));
    }

    /** Image prefetches that finish together on pool threads are each counted, so the counts meet. */
    @Test
    public void prefetchesFinishingTogetherAreAllCounted() throws Exception {
        // Index 1 of this shared array is the count checked at the end.
        AtomicIntegerArray counts = new AtomicIntegerArray(2);
        PrefetchTask task = new PrefetchTask(startup, StartupManager.LaunchType.NormalLaunch,
                new AppPreferences(app), counts, null, new CouponList[1], new boolean[1]);
        // The latch is created with a count of 4 and handed to each callback; the test never waits
        // on it.
        CountDownLatch latch = new CountDownLatch(4);
        // Labels and topics without an image: each prefetch returns at once and is counted.
        BaseLayoutObject.Result settings = new BaseLayoutObject.Result();
        settings.label_detail = new BaseLayoutObject.Result.LabelDetail[]{new BaseLayoutObject.Result.LabelDetail()};
        StoreLayout.Result store = new StoreLayout.Result();
        store.label_detail = new StoreLayout.Result.LabelDetail[]{new StoreLayout.Result.LabelDetail()};
        SideLayout.Result side = new SideLayout.Result();
        side.label_detail = new SideLayout.Result.LabelDetail[]{new SideLayout.Result.LabelDetail()};
        // Each of these two callbacks is shared by two entries below, so the same callback is hit
        // from two threads at once.
        SideLayoutPrefetchCallback sideCallback = new SideLayoutPrefetchCallback(task, latch);
        TopicPrefetchCallback topics = new TopicPrefetchCallback(task, latch);
        TopicList noImages = new TopicList();
        noImages.topics = new TopicList.Topic[]{new TopicList.Topic()};
        Runnable[] prefetches = {
                new SettingsLayoutImagePrefetch(new SettingsLayoutPrefetchCallback(task, latch), settings),
                new StoreLayoutImagePrefetch(new StoreLayoutPrefetchCallback(task, latch), store),
                new SideLayoutImagePrefetch(sideCallback, side),
                new SideLayoutChildImagePrefetch(sideCallback, side),
                new TopicImagePrefetch(topics, null),
                () -> topics.onSuccess(noImages), // the callback counts a topic without an image itself
        };
        // Six entries, each run 2,000,000 times on its own thread, mean 12,000,000 completions are
        // expected at index 1; a lost concurrent update would leave the total short.
        int n = 2000000;
        Thread[] threads = new Thread[prefetches.length];
        for (int i = 0; i < threads.length; i++) {
            Runnable prefetch = prefetches[i];
            threads[i] = new Thread(() -> {
                for (int k = 0; k < n; k++) {
                    prefetch.run();
                }
            });
            threads[i].start();
        }
        // Joining every thread before the read makes all the increments visible to the check.
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(prefetches.length * n, counts.get(1));
    }
}
