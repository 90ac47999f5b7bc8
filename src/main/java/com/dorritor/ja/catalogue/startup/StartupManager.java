/*
 * Runs the app's startup sequence on a dedicated handler thread and reports progress as stages 1,
 * 2 and 3 to weakly held listeners. start posts performStartup, which sends the status, device
 * time and start requests in order through a Coroutine, may open the tutorial, then picks a launch
 * type from stored preferences. The normal path re-registers a changed login hash and fetches
 * startup data in parallel behind a CountDownLatch. The first-launch path registers the device,
 * prefetches images through PrefetchTask and checks linkage. Either path ends at stage 3, and a
 * failed required request sets failed, which retryIfFailed uses to reset and start again.
 */
package com.dorritor.ja.catalogue.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.Config;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponEligibility;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponUsageTransferTask;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.ConnectivityChecker;
import com.dorritor.ja.catalogue.components.common.Coroutine;
import com.dorritor.ja.catalogue.components.common.DeviceInfo;
import com.dorritor.ja.catalogue.components.fcm.FCMTokenJobService;
import com.dorritor.ja.catalogue.components.limited_webview.login.LoginActivity;
import com.dorritor.ja.catalogue.components.limited_webview.tutorial.TutorialActivity;
import com.dorritor.ja.catalogue.components.member_id.MemberIdView;
import com.dorritor.ja.catalogue.core.DeviceHashProvider;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.helpers.guard.ActivityGuard;
import com.dorritor.ja.catalogue.dialogs.GpsPermissionHelper;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.includearea.preload.IncludeAreaImagePreloader;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.service.content.AppShortcutManager;
import com.dorritor.ja.catalogue.iqmessage.IqMessageManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.Account;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.account.Linkage;
import com.dorritor.ja.catalogue.models.api.account.Tokens;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;
import com.dorritor.ja.catalogue.models.api.chirashi.ChirashiModel;
import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.dorritor.ja.catalogue.models.api.coupon.CouponModel;
import com.dorritor.ja.catalogue.models.api.gds.GdsModel;
import com.dorritor.ja.catalogue.models.api.message.MessageApiStatus;
import com.dorritor.ja.catalogue.models.api.message.MessageList;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.mobile_auth.ChannelUid;
import com.dorritor.ja.catalogue.models.api.mobile_auth.LoginHash;
import com.dorritor.ja.catalogue.models.api.mobile_auth.MobileAuthModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.AccountSettingsLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.DialogMessages;
import com.dorritor.ja.catalogue.models.api.mobileapp.Gadget;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppApiStatus;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.SearchItemLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.SettingsLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout;
import com.dorritor.ja.catalogue.models.api.story.StoryModel;
import com.dorritor.ja.catalogue.models.api.story.TopicList;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class StartupManager {

    /**
     * Tells loadStartupData who called it; only BackgroundLaunch changes its behaviour, by
     * skipping the review prompt update.
     */
    public enum StartupTrigger {
        NormalLaunch,
        FirstLaunch,
        BackgroundLaunch
    }

    /**
     * Chosen by determineLaunchType from stored preferences. It selects the setup path in
     * performStartup and the RequestOptions flag in PrefetchTask.
     */
    public enum LaunchType {
        NormalLaunch,
        FirstLaunch,
        VersionUpLaunch,
    }

    /**
     * Always called on a newly created thread, never on the thread that changed the stage or added
     * the listener.
     */
    public interface StartupListener {
        void onStageChanged(final int stage);
    }

    /**
     * Stage 3 is set at the end of the first-launch setup and at the end of loadStartupData.
     */
    public static boolean isStartupComplete() {
        return MainApplication.getInstance().getStartupSequence().stage == 3;
    }

    /**
     * Reads the old preference file. An id of exactly 13 characters marks an install for the
     * version-up path; a missing id reads as empty and gives false.
     */
    private boolean hasLegacyCertificate() {
        final AppPreferences prefs = new AppPreferences(getContext(), AppPreferences.PreferenceFile.Old);
        return prefs.getString("certificate_id", "").length() == 13;
    }
    /**
     * Scans coupons that are not excluded for a delivery time later than the stored one, and
     * stores the newest. Example: stored 100 and delivery times 90, 150 and 120 give 150 saved and
     * true; if none is above 100, nothing is written and false is returned.
     */
    private boolean saveLatestCouponTime(final SharedPreferences prefs, final CouponList coupons) {
        long latestCouponAvailable = prefs.getLong("app_reviews_available_coupon", 0);
        boolean isCouponAvailable = false;
        for (final CouponList.Coupons c: coupons.coupons) {
            final CouponEligibility eligibility = new CouponEligibility(c);
            if (eligibility.isExcluded()) {
                continue;
            }
            long deliveredAt = c.usage_data.delivered_at;
            if (deliveredAt > latestCouponAvailable) {
                latestCouponAvailable = deliveredAt;
                isCouponAvailable = true;
            }
        }
        if (isCouponAvailable) {
            prefs.edit().putLong("app_reviews_available_coupon", latestCouponAvailable).apply();
        }
        return isCouponAvailable;
    }

    private void updateReviewPrompt(final CouponList coupons, final AppPreferences prefs, boolean hasCoupon) {
        // A null list becomes an empty one parsed from JSON, so the loops below need no null
        // checks.
        final CouponList c = coupons != null ? coupons : new Gson().fromJson("{coupons:[]}", CouponList.class);
        int status = prefs.getInt("app_reviews_show", 0);
        final Start cachedStart = MobileAppModel.getInstance().getCachedStart();
        // Without cached start properties, statuses 0 and 1 drop to 2 and any other status is left
        // as stored.
        if (cachedStart == null) {
            if (status == 0 || status == 1) {
                prefs.edit().putInt("app_reviews_show", 2).apply();
            }
            return;
        }
        // Status 0 with hasCoupon false moves straight to 2, recording the newest coupon time when
        // a linkage exists so that later calls compare against it. With hasCoupon true it carries
        // on as status 2.
        if (status == 0) {
            if (!hasCoupon) {
                prefs.edit().putInt("app_reviews_show", 2).apply();
                if (prefs.getLinkage() != null) {
                    saveLatestCouponTime(prefs, c);
                }
                return;
            }
            status = 2;
        }
        // Without a linkage, only the status is written back, changed from 0 to 2 if it was 0.
        if (prefs.getLinkage() == null) {
            prefs.edit().putInt("app_reviews_show", status).apply();
            return;
        }

        switch (status) {
            // Status 1 asks the application to show the review prompt and is written back
            // unchanged.
            case 1:
                MainApplication.getInstance().setNeedShowAppReview(true);
                break;
            // A coupon delivered after the last stored time raises the status to 1.
            case 2:
                if (saveLatestCouponTime(prefs, c)) {
                    status = 1;
                }
                break;
            // Both statuses wait pendingInterval days after the stored time. Example: 30 days is
            // 2,592,000,000 ms, beyond int range, which is why the multiplication uses long. Once
            // now reaches that point, the status returns to 2 and the stored time resets to 0. A
            // non-positive interval leaves the status unchanged.
            case 3:
            case 4:
                final long allowReviewAt = prefs.getLong("app_reviews_pending", 0);
                final int pendingInterval = cachedStart.getInt("app_reviews_pending_day");
                if (pendingInterval > 0) {
                    final Calendar now = Calendar.getInstance();
                    if (now.getTimeInMillis() >= allowReviewAt + (pendingInterval * 24L * 60L * 60L * 1000L)) {
                        prefs.edit().putLong("app_reviews_pending", 0).apply();
                        status = 2;
                    }
                }
                break;
        }
        prefs.edit().putInt("app_reviews_show", status).apply();
    }

    /**
     * A normal launch needs all four stored credentials; if any one is missing, the
     * legacy-certificate check decides. Example: login and device hashes saved but channeluid
     * missing, with no 13-character certificate, gives FirstLaunch.
     */
    private LaunchType determineLaunchType() {
        final AppPreferences prefs = new AppPreferences(getContext());
        if (prefs.contains("uqapp_login_hash") &&
                prefs.contains("uqapp_device_hash") &&
                prefs.contains("channeluid") &&
                prefs.contains("uqapp_user_secret")) {
            return LaunchType.NormalLaunch;
        }
        if (hasLegacyCertificate()) {
            return LaunchType.VersionUpLaunch;
        }
        return LaunchType.FirstLaunch;
    }

    /**
     * Runs PrefetchTask inside a Coroutine until it reports done, then updates the review prompt
     * from the coupons it fetched. A watcher thread then shuts the executor down. The counters,
     * executor, coupon slot and done flag stay the same across retries.
     */
    private void preloadImages(@NonNull LaunchType launchType) {
        final AppPreferences prefs = new AppPreferences(getContext());
        final boolean[] done = new boolean[1];
        final ExecutorService executor = Executors.newFixedThreadPool(10);
        // Index 0 holds the number of image preloads scheduled, index 1 the number finished or
        // skipped.
        final AtomicIntegerArray counts = new AtomicIntegerArray(2);
        final CouponList[] coupons = new CouponList[1];
        while (true) {
            final Runnable task = new PrefetchTask(this, launchType, prefs, counts, executor, coupons, done);
            Coroutine coroutine = Coroutine.create();
            coroutine.setBody(task);
            coroutine.resume();
            coroutine.join();
            // done[0] stays false if the task did not reach its last line; the progress view is
            // hidden and a new task is tried with the same counters and executor.
            if (!done[0]) {
                application.hideProgress(true);
                continue;
            }
            break;
        }
        // hasCoupon is true here, so status 0 moves to 2 instead of taking the no-coupon branch.
        updateReviewPrompt(coupons[0], prefs, true);
        new Thread() {

			@Override
            public void run() {
                // Polls twice a second. Callbacks add to index 0 before counting down the task's
                // latch, so after a normal wait the scheduled total is final and equality means
                // every preload is done. Example: 5 scheduled and 3 finished keeps the loop
                // waiting.
                while (counts.get(0) != counts.get(1)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                }
                // shutdown lets queued preloads run to completion; any later submit is rejected,
                // which the callbacks count as finished.
                executor.shutdown();
            }
        }.start();
    }

    /**
     * Registers this device with the server on a first or version-up launch. It stores settings
     * and hashes, obtains a channel uid and access token in order, and migrates legacy
     * identifiers. It then starts image prefetching and checks linkage before moving to stage 3.
     * It returns null, after hiding the progress view, when a required request fails.
     */
    @NonNull
    private LaunchType runFirstLaunchSetup() {
        final String country = Config.getInstance().getCountry();
        final AppPreferences prefs = new AppPreferences(getContext());
        final AppPreferences oldPrefs = new AppPreferences(getContext(), AppPreferences.PreferenceFile.Old);
        final boolean legacy = hasLegacyCertificate();
        if (legacy) {
            // Copy GPS settings from the old preferences
            prefs.edit()
                    .putBoolean("settings.gps_allow_once", oldPrefs.getBoolean("gps_allowed_once", false))
                    .putBoolean("settings.gps_dialog_seen", oldPrefs.getBoolean("gps_dialog_seen", false))
                    .putBoolean("settings.gps_enabled", oldPrefs.getBoolean("gps_enabled", false))
            .apply();
        }

        new GoogleAnalyticsTracker().trackAppStart("init", "");

        // Store the terms of service version
        final int termsOfServiceVersion = MobileAppModel.getInstance().getCachedStart().getInt("terms_of_service_version");
        // Read from the cached start properties, so the start request in performStartup must have
        // succeeded first.
        prefs.edit().putInt("terms_of_service_version", termsOfServiceVersion).apply();


        // For a legacy install, the certificate id and old device hash are sent to takeChannelUid
        // in place of the new login and device hashes.
        final String certificateId = DeviceInfo.getCertificateId(getContext());
        final String oldDeviceHash;
        final String loginHash = DeviceHashProvider.getInstance().getHasher().getLoginHash(getContext());
        // Where the old device hash comes from depends on whether the configured country equals
        // either of the two constants.
        if (TextUtils.equals(country, Constants.country) ||
            TextUtils.equals(country, Constants.countryCode)) {
            oldDeviceHash = DeviceInfo.getMessageDeviceHash(getContext());
        } else {
            oldDeviceHash = DeviceInfo.getDeviceIdHash(getContext());
        }

        final String deviceHash = DeviceInfo.buildAccountHash(getContext(), loginHash);

        final Coroutine coroutine = Coroutine.create();

        // The body runs the registration requests one at a time. Each callback's resume lets the
        // body pass the suspend that follows; a failure sets failed and calls interrupt instead,
        // and the caller checks failed after join.
        coroutine.setBody(new Runnable() {
            @Override
            public void run() {
                // Check if agreement URL is available in start
                Start start = MobileAppModel.getInstance().getCachedStart();
                // When either agreement URL is missing, the GPS helper is asked once and the body
                // polls every second until it stops requesting. An interrupt ends the wait early,
                // and without a helper the step is skipped.
                if (TextUtils.isEmpty(start.get("agreement_url")) || TextUtils.isEmpty(start.get("agreement_location_url"))) {
                    if (agreementGate != null) {
                        agreementGate.requestGpsOnce();
                        while (true) {
                            if (!agreementGate.isRequesting()) break;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                break;
                            }
                        }
                    }
                }

                MobileAuthModel.getInstance().takeChannelUid(
                        legacy ? oldDeviceHash : deviceHash,
                        legacy ? certificateId : loginHash,
                        new ApiCallback<ChannelUid>() {
                    @Override
                    public void onFailure(int httpResponseCode, @Nullable ChannelUid data) {
                        failed = true;
                        coroutine.interrupt();
                    }

					@Override
                    public void onSuccess(@NonNull ChannelUid response) {
                        coroutine.resume();
                    }
                });
                coroutine.suspend();

                AccountModel.getInstance().takeAccessToken(new ApiCallback<Tokens>() {
                    @Override
                    public void onFailure(int httpResponseCode, @Nullable Tokens data) {
                        failed = true;
                        coroutine.interrupt();
                    }

                    @Override
                    public void onSuccess(@NonNull Tokens response) {
                        coroutine.resume();
                    }
                });
                coroutine.suspend();
                // Legacy installs also move the message device hash, only when an old hash exists,
                // and register the new login hash against the certificate id.
                if (legacy) {
                    if (!TextUtils.isEmpty(oldDeviceHash)) {
                        MessageModel.getInstance().putDeviceHash(oldDeviceHash, deviceHash, new ApiCallback<MessageApiStatus>() {
                            @Override
                            public void onFailure(int httpResponseCode, @Nullable MessageApiStatus data) {
                                failed = true;
                                coroutine.interrupt();
                            }

							@Override
                            public void onSuccess(@NonNull MessageApiStatus response) {
                                coroutine.resume();
                            }
                        });
                        coroutine.suspend();
                    }

                    MobileAuthModel.getInstance().registerLoginHash(loginHash, certificateId, oldDeviceHash, true, new ApiCallback<LoginHash>() {
                        @Override
                        public void onFailure(int httpResponseCode, @Nullable LoginHash data) {
                            failed = true;
                            coroutine.interrupt();
                        }

                        @Override
                        public void onSuccess(@NonNull LoginHash response) {
                            coroutine.resume();

                        }
                    });
                    coroutine.suspend();
                }

                // Fetch gadget
                MobileAppModel.getInstance().getGadget(new ApiCallback<Gadget>() {
                    // A gadget failure resumes just like success, so it never marks startup as
                    // failed.
                    @Override
                    public void onFailure(int httpResponseCode, @Nullable Gadget data) {
                        coroutine.resume();
                    }

                    @Override
                    public void onSuccess(@NonNull Gadget response) {
                        coroutine.resume();
                    }
                });
                coroutine.suspend();
            }
        });

        coroutine.resume();
        coroutine.join();
        // failed is the field shared with performStartup; it stays true until reset.
        if (failed) {
            application.hideProgress(true);
            return null;
        }


        // These are two of the four keys that determineLaunchType needs for a normal launch.
        prefs
                .edit()
                .putString("uqapp_login_hash", loginHash)
                .putString("uqapp_device_hash", deviceHash)
                .apply();

        if (legacy) {
            prefs.saveWelcomeCouponFlag(true);
        }

        MemberIdView.clearCachedBarcode();

        // Image prefetching runs on its own thread, so the linkage check and the stage change
        // below do not wait for it.
        Thread t = new Thread() {
            @Override
            public void run() {
                preloadImages(determineLaunchType());
            }
        };
        t.start();

        // Check linkage registration
        final CountDownLatch linkageGetCountDownLatch = new CountDownLatch(1);
        // The latch is released on either outcome. On success, login.shown is set only if a
        // linkage is now stored in preferences.
        AccountModel.getInstance().getLinkage(new ApiCallback<Linkage[]>() {
            @Override
            public void onSuccess(@NonNull Linkage[] response) {

                // Mark login as shown
                if (prefs.getLinkage() != null) {
                    prefs.edit()
                            .putBoolean("login.shown", true)
                            .apply();
                }
                linkageGetCountDownLatch.countDown();
            }

            @Override
            public void onFailure(int httpResponseCode, @Nullable Linkage[] data) {
                linkageGetCountDownLatch.countDown();
            }
        }, new RequestOptions("no_error_dialog", true));

        //wait latch count
        try {
            linkageGetCountDownLatch.await();
        } catch (InterruptedException ex) {
        }

        // Stage 3 is reported without waiting for the prefetch thread started above.
        notifyStageChanged(3);

        return determineLaunchType();
    }

    /**
     * Prepares a returning install. If the login hash changed, it registers the new one against
     * the previous one while fetching the gadget in parallel, waits for both, and then loads the
     * startup data.
     */
    private void
    runNormalLaunchSetup() {
        if (ActivityGuard.shouldBlock(router)) {
            // Nothing notifies this lock, so the startup thread stays blocked here.
            final Object lock = new Object();
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        final String loginHash = DeviceHashProvider.getInstance().getHasher().getLoginHash(getContext());
        final AppPreferences prefs = new AppPreferences(getContext());
        final String previousLoginHash = prefs.getString("uqapp_login_hash", null);
        final String deviceHash;
        final boolean legacy = hasLegacyCertificate();
        // A legacy install with an account device id derives its device hash again; otherwise the
        // stored device hash is used.
        if (legacy && !TextUtils.isEmpty(DeviceInfo.getAccountDeviceId(getContext()))) {
            deviceHash = DeviceInfo.getAccountOrFallbackHash(getContext(), loginHash);
        } else {
            deviceHash = prefs.getDeviceHash();
        }

        // One count for the gadget request, plus one when the login hash must be re-registered.
        // Example: stored hash a and current hash b give 2; a null stored hash gives 1, and no
        // registration is sent.
        final CountDownLatch latch = (previousLoginHash != null && !TextUtils.equals(loginHash, previousLoginHash)) ?
                new CountDownLatch(2) : new CountDownLatch(1);

        if (previousLoginHash != null && !TextUtils.equals(loginHash, previousLoginHash)) {
            MobileAuthModel.getInstance().registerLoginHash(loginHash, previousLoginHash, deviceHash, false, 
                    new ApiCallback<LoginHash>() {

                @Override
                public void onSuccess(@NonNull LoginHash response) {

                    // Save the new login hash
                    final AppPreferences prefs = new AppPreferences(getContext());

                    // The new hash is stored only after the server accepts it, so after a failure
                    // the old hash is compared again on the next launch.
                    prefs.edit()
                            .putString("uqapp_login_hash", loginHash)
                            .apply();

                    latch.countDown();
                }

                @Override
                public void onFailure(int httpResponseCode, @Nullable LoginHash data) {
                    latch.countDown();
                }
            });
        }

        MobileAppModel.getInstance().getGadget(new ApiCallback<Gadget>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable Gadget data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull Gadget response) {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
        }

        // Runs on the startup thread, so this call blocks until all thirteen requests have
        // answered.
        loadStartupData(StartupTrigger.NormalLaunch);
    }

    /**
     * Sends the startup data requests in parallel and waits for all of them on one latch of 13,
     * one count per request. Each optional request that is skipped counts down at once, so the
     * total never changes. After the wait it may update the review prompt, then reports stage 3.
     */
    private void loadStartupData(final StartupTrigger trigger) {
        final AppPreferences prefs = new AppPreferences(getContext());
        final CouponList[] coupons = new CouponList[1];
        final CountDownLatch latch = new CountDownLatch(13);
        // Only some requests below receive these options; the others are sent without them.
        final RequestOptions noSpinningWheel = new RequestOptions("no_error_dialog", true);

        new GoogleAnalyticsTracker().trackAppStart("start", "");

        // get dialog messages
        MobileAppModel.getInstance().getDialogMessages(new ApiCallback<DialogMessages>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable DialogMessages data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull DialogMessages response) {
                latch.countDown();
            }
        });

        // Get topics.
        StoryModel.getInstance().readTopics(1, new ApiCallback<TopicList>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable TopicList data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull TopicList response) {
                latch.countDown();
            }
        });

        // The welcome post is sent only for a linked account whose welcome coupon flag is off.
        if (!prefs.isWelcomeCouponEnabled()
                && prefs.getLinkage() != null) {
            MobileAppModel.getInstance().postWelcome(new ApiCallback<MobileAppApiStatus>() {
                    @Override
                    public void onFailure(int httpResponseCode, @Nullable MobileAppApiStatus data) {
                        latch.countDown();
                    }

                    @Override
                    public void onSuccess(@NonNull MobileAppApiStatus response) {
                        latch.countDown();

                    }
                }
            );
        } else {
            latch.countDown();
        }

        // Get side menu object.
        MobileAppModel.getInstance().getSideLayout(new ApiCallback<SideLayout>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable SideLayout data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull SideLayout response) {
                latch.countDown();
            }
        });

        // Get settings layout
        MobileAppModel.getInstance().getSettingsLayout(new ApiCallback<SettingsLayout>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable SettingsLayout data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull SettingsLayout response) {
                latch.countDown();
            }
        });

        // Get Account settings layout
        if (Config.getInstance().isAccountSettingAvailable()) {
            MobileAppModel.getInstance().getAccountSettingsLayout(new ApiCallback<AccountSettingsLayout>() {
                @Override
                public void onFailure(int httpResponseCode, @Nullable AccountSettingsLayout data) {
                    latch.countDown();
                }

                @Override
                public void onSuccess(@NonNull AccountSettingsLayout response) {
                    latch.countDown();
                }
            }, noSpinningWheel);

        } else {
            latch.countDown();
        }


        // get store object.
        MobileAppModel.getInstance().getStoreLayout(new ApiCallback<StoreLayout>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable StoreLayout data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull StoreLayout response) {
                latch.countDown();
            }
        });

        // get include area layout
        MobileAppModel.getInstance().getIncludeAreaLayout(new ApiCallback<IncludeAreaLayout>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable IncludeAreaLayout data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull IncludeAreaLayout response) {
                IncludeAreaImagePreloader.preload(response);
                latch.countDown();
            }
        });

        // get chirashi if enabled
        if (CartSession.getInstance().isChirashiEnabled()) {
            ChirashiModel.getInstance().readChirashi(new ApiCallback<Chirashi>() {
                @Override
                public void onFailure(final int httpResponseCode, @Nullable final Chirashi data) {
                    latch.countDown();
                }

                @Override
                public void onSuccess(@NonNull final Chirashi response) {
                    latch.countDown();
                }
            });
        } else {
            latch.countDown();
        }

        // The token job is scheduled without a latch count, so nothing waits for it.
        FCMTokenJobService.scheduleJob(getContext());

        // Started without a latch count, so startup does not wait for the transfer.
        new CouponUsageTransferTask().start();
        // get coupons
        CouponModel.getInstance().getCoupons(new ApiCallback<CouponList>() {
            @Override
            public void onSuccess(@NonNull CouponList response) {
                // Kept for updateReviewPrompt after the wait. It stays null if the request failed,
                // and updateReviewPrompt then treats it as an empty list.
                coupons[0] = response;
                latch.countDown();
            }

            @Override
            public void onFailure(int httpResponseCode, @Nullable CouponList data) {
                latch.countDown();
            }
        });


        // The account is fetched only when no member id is stored. After a fetch, a background
        // thread checks the barcode cache for the stored token and id and saves the current
        // barcode version, without holding up the latch.
        if (prefs.getMemberId() == 0) {
            AccountModel.getInstance().getAccount(new ApiCallback<Account>() {
                @Override
                public void onFailure(int httpResponseCode, @Nullable Account data) {
                    latch.countDown();
                }

                @Override
                public void onSuccess(@NonNull Account response) {
                    new Thread() {
                        @Override
                        public void run() {
                            if (MemberIdView.hasCachedBarcode(prefs.getAccessToken(), String.valueOf(prefs.getMemberId()))) {
                                MemberIdView.saveBarcodeVersion(getContext(), MemberIdView.getCurrentStartMemberBarcodeVersion());
                            }
                        }
                    }.start();
                    latch.countDown();

                }
            }, noSpinningWheel);
        } else {
            latch.countDown();
        }

        // Check new messages.
        MessageModel.getInstance().checkNewMessage(new ApiCallback<MessageList>() {
            @Override
            public void onFailure(int httpResponseCode, @Nullable MessageList data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull MessageList response) {
                latch.countDown();
            }
        });

        if (CartSession.getInstance().isSearchItemEnabled()) {
            MobileAppModel.getInstance().getSearchItemLayout("", new ApiCallback<SearchItemLayout>() {
                @Override
                public void onFailure(int httpResponseCode, @Nullable SearchItemLayout data) {
                    latch.countDown();
                }

                @Override
                public void onSuccess(@NonNull SearchItemLayout response) {
                    latch.countDown();
                }
            });
        } else {
            latch.countDown();
        }

        // wait for all requests to complete.
        try {
            latch.await();
        } catch (InterruptedException e) {
        }

        // Background refreshes leave the review prompt alone. With hasCoupon false, status 0 drops
        // to 2 instead of being promoted.
        if (trigger != StartupTrigger.BackgroundLaunch) {
            updateReviewPrompt(coupons[0], prefs, false);
        }
        notifyStageChanged(3);
    }

    /**
     * Activity that launches the tutorial and is checked by ActivityGuard; setRouter provides it
     * before start.
     */
    private BaseActivity router;
    /**
     * May be null, and then the agreement wait in runFirstLaunchSetup is skipped.
     */
    private GpsPermissionHelper agreementGate;
    /**
     * Current stage, from 0 to 3. notifyStageChanged writes it under the listeners lock, and reset
     * writes it directly.
     */
    private int stage = 0;
    /**
     * Set by performStartup once the required requests succeed; null before then and after reset.
     */
    private LaunchType launchType = null;
    /**
     * Created by start and cleared either by the posted runnable or by reset.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private final MainApplication application;
    /**
     * Listeners are held as weak keys, so one that nothing else references drops out; the Boolean
     * value only marks presence.
     */
    private final WeakHashMap<StartupListener, Boolean> listeners = new WeakHashMap<>();
    /**
     * Set by any failed required request in performStartup or runFirstLaunchSetup, read by
     * retryIfFailed and hasFailed, and cleared by reset.
     */
    private boolean failed = false;

    /**
     * Stores the stage and copies the listener set under the lock, then calls the listeners one
     * after another on a single new thread, outside the lock. That thread passes the stage field
     * as it is when it runs, not the argument.
     */
    private void notifyStageChanged(final int stage) {

        final Set<StartupListener> listeners;
        synchronized (this.listeners) {
            this.stage = stage;
            if (this.listeners.size() > 0) {
                listeners = new HashSet<>(this.listeners.keySet());
            } else {
                listeners = null;
            }
        }

        if (listeners != null && listeners.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (StartupListener sl : listeners) {
                        sl.onStageChanged(StartupManager.this.stage);
                    }
                }
            }).start();
        }
    }

    public StartupManager(final MainApplication application) {
        super();
        this.application = application;
    }

    /**
     * A newly added listener receives the current stage on a new thread. Adding the same listener
     * again sends no call.
     */
    public void addListener(final StartupListener listener) {
        boolean listenerExists;
        synchronized (this.listeners) {
            listenerExists = this.listeners.get(listener) != null;
            this.listeners.put(listener, true);
        }

        if (!listenerExists) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onStageChanged(StartupManager.this.stage);
                }
            }).start();
        }
    }

    public void removeListener(final StartupListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Returns to stage 0 without notifying listeners and stops any worker thread, so start can
     * run again.
     */
    public synchronized void reset() {
        this.stage = 0;
        launchType = null;
        if (this.handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
        failed = false;
    }

    /**
     * The application object serves as the context for every preference file and request here.
     */
    @NonNull
    public Context getContext() {
        return application;
    }

    public void setRouter(@NonNull BaseActivity router) {
        this.router = router;
    }

    public void setAgreementGate(GpsPermissionHelper helper) {
        agreementGate = helper;
    }

    @Nullable
    public LaunchType getLaunchType() {
        return launchType;
    }

    /**
     * Refreshes server state without the coroutine. Status and device time are posted only when
     * connected, and their results are ignored; the start properties and gadget are fetched again.
     * loadStartupData then runs on the calling thread, blocking it until its 13 requests answer,
     * and reports stage 3.
     */
    public void refreshInBackground() {
        if (ConnectivityChecker.isConnected(getContext())) {
            MobileAppModel.getInstance().postStatus(new ApiCallback<MobileAppApiStatus>() {
				@Override
                public void onSuccess(@NonNull MobileAppApiStatus response) {
                }

				@Override
                public void onFailure(int httpResponseCode, @Nullable MobileAppApiStatus data) {
                }
            });

            MobileAppModel.getInstance().postDeviceTime(new ApiCallback<MobileAppApiStatus>() {
				@Override
                public void onSuccess(@NonNull MobileAppApiStatus response) {
                }

				@Override
                public void onFailure(int httpResponseCode, @Nullable MobileAppApiStatus data) {
                }
            });
        }

        MobileAppModel.getInstance().start(new ApiCallback<Start>() {
			@Override
            public void onSuccess(@NonNull Start response) {
                // Message availability is refreshed only after new start properties arrive.
                IqMessageManager.getInstance().refreshAvailability();
            }

			@Override
            public void onFailure(int httpResponseCode, @Nullable Start data) {

            }
        });

        MobileAppModel.getInstance().getGadget(new ApiCallback<Gadget>() {
            @Override
            public void onSuccess(@NonNull Gadget response) {
            }

            @Override
            public void onFailure(int httpResponseCode, @Nullable Gadget data) {
            }
        });

        GdsModel.getInstance().setGdsConnectEnable();
        loadStartupData(StartupTrigger.BackgroundLaunch);
    }

    /**
     * Only runs from stage 0, so a call during or after startup does nothing. It reports stage 1
     * at once, then runs performStartup on a new HandlerThread named after this class.
     */
    public void start() {
        if (this.stage != 0) {
            return;
        }

        notifyStageChanged(1);

        this.handlerThread = new HandlerThread(StartupManager.class.getSimpleName());
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        final HandlerThread thread = this.handlerThread;
        this.handler.post(new Runnable() {
            public void run() {
                performStartup();
                // A retry may already have put its own thread in the fields: this run clears them
                // only while they still hold its thread, and quits only its own.
                synchronized (StartupManager.this) {
                    if (handlerThread == thread) {
                        handler = null;
                        handlerThread = null;
                    }
                }
                thread.quit();
            }
        });
    }

    // Restart the startup sequence if it failed
    public void retryIfFailed() {
        // reset comes first because start returns unless the stage is 0.
        if (failed) {
            reset();
            start();
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    /**
     * Runs on the handler thread. It stops early for a deleted account, then runs the required
     * requests through a Coroutine. On success it reports stage 2, chooses the launch type and
     * runs that setup, and finally wakes any waiters on the StartupManager class monitor.
     */
    public void performStartup() {
        final AppPreferences prefs = new AppPreferences(getContext());
        // Stop if the account is deleted.
        if (prefs.isAccountDeleted()) {
            return;
        }
        // Each request below suspends the body until its callback either resumes it or, on
        // failure, sets failed and interrupts it; failed is checked after join.
        final Coroutine coroutine = Coroutine.create();
        coroutine.setBody(new Runnable() {
            @Override
            public void run() {
                // Cached model data is cleared before any request, so the new responses replace
                // it.
                application.clearAllModels();
                // Status and device time are sent only when connected, in that order, and a
                // failure of either stops startup.
                if (ConnectivityChecker.isConnected(getContext())) {
                    MobileAppModel.getInstance().postStatus(new ApiCallback<MobileAppApiStatus>() {
                        @Override
                        public void onSuccess(@NonNull MobileAppApiStatus response) {
                            coroutine.resume();
                        }

                        @Override
                        public void onFailure(int httpResponseCode, @Nullable MobileAppApiStatus data) {
                            failed = true;
                            coroutine.interrupt();
                        }
                    });
                    coroutine.suspend();

                    MobileAppModel.getInstance().postDeviceTime(new ApiCallback<MobileAppApiStatus>() {
                        @Override
                        public void onSuccess(@NonNull MobileAppApiStatus response) {
                            coroutine.resume();
                        }
                        @Override
                        public void onFailure(int httpResponseCode, @Nullable MobileAppApiStatus data) {
                            failed = true;
                            coroutine.interrupt();
                        }
                    });
                    coroutine.suspend();

                }

                // Retrieve properties from app API
                MobileAppModel.getInstance().start(new ApiCallback<Start>() {
                    @Override
                    public void onSuccess(@NonNull Start response) {
                        coroutine.resume();
                    }

                    @Override
                    public void onFailure(int httpResponseCode, @Nullable Start data) {
                        failed = true;
                        coroutine.interrupt();
                    }
                });
                // Unlike the two posts above, the start request is sent even when offline, and its
                // failure also stops startup.
                coroutine.suspend();
                if (ConnectivityChecker.isConnected(getContext())) {
                    AppShortcutManager.getInstance(getContext()).update();
                }

                // The tutorial is launched only when it has not been shown, is not skipped for
                // lack of a URL, and neither the tutorial nor the login screen is current. The
                // body then waits on the application's monitor, rechecking each time it wakes,
                // until the tutorial is the current activity; it depends on another thread
                // notifying that monitor.
                if (TutorialActivity.isTutorialShown(getContext()) == false &&
                    TutorialActivity.skipIfNoTutorialUrl(getContext()) == false &&
                    !(application.getCurrentActivity() instanceof TutorialActivity) &&
                    !(application.getCurrentActivity() instanceof LoginActivity)) {
                    synchronized (application) {
                        TutorialActivity.launchForResult(router);
                        while (true) {
                            if (application.getCurrentActivity() instanceof TutorialActivity) {
                                break;
                            }
                            try {
                                application.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            }
        });
        coroutine.resume();
        coroutine.join();
        // After a failure the stage stays at 1, and retryIfFailed can run the sequence again.
        if (failed) {
            application.hideProgress(true);
            return;
        }

        notifyStageChanged(2);

        launchType = determineLaunchType();

        // When the first-launch setup fails, it sets failed and the stage stays at 2.
        if (launchType == LaunchType.NormalLaunch) {
            this.runNormalLaunchSetup();
        } else if (launchType == LaunchType.FirstLaunch || launchType == LaunchType.VersionUpLaunch) {
            // first or version up launch
            runFirstLaunchSetup();
        }

        // The flag is set and class-monitor waiters are woken even when the chosen setup failed.
        synchronized (StartupManager.class) {
            MainApplication.getInstance().isStartupFinished = true;
            StartupManager.class.notifyAll();
        }

    }
}
