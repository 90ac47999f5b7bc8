/*
 * Sends, in parallel, the startup requests whose responses drive image prefetching, and blocks
 * until each has answered. Callbacks for layouts, topics, chirashi and coupons submit preload
 * tasks to the shared executor and keep two shared counters in step: index 0 counts preloads
 * scheduled, index 1 counts preloads finished or skipped. Every request, or its skipped branch,
 * counts down one latch of twelve, and done[0] then tells preloadImages that the pass completed.
 */
package com.dorritor.ja.catalogue.startup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.fcm.FCMTokenJobService;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.includearea.preload.IncludeAreaImagePreloader;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.chirashi.ChirashiModel;
import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.dorritor.ja.catalogue.models.api.coupon.CouponModel;
import com.dorritor.ja.catalogue.models.api.message.MessageList;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.DialogMessages;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.SearchItemLayout;
import com.dorritor.ja.catalogue.models.api.story.StoryModel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;

class PrefetchTask
        implements Runnable {
    /**
     * Only decides the second RequestOptions argument, which is true only for a normal launch.
     */
    final StartupManager.LaunchType launchType;
    final AppPreferences prefs;
    /**
     * Shared with preloadImages and every callback; index 0 is scheduled, index 1 is finished.
     */
    final AtomicIntegerArray counts;
    /**
     * Ten-thread pool owned by preloadImages, which shuts it down once both counts match. Later
     * submits are rejected and the callbacks count them as finished.
     */
    final ExecutorService executor;
    /**
     * One-element flag set at the end of run and read by preloadImages after join.
     */
    final boolean[] done;
    /**
     * One-element slot that the coupon callback fills with the fetched list.
     */
    final CouponList[] coupons;
    final StartupManager manager;

    PrefetchTask(StartupManager manager, StartupManager.LaunchType launchType, AppPreferences prefs, AtomicIntegerArray counts, ExecutorService executor, CouponList[] coupons, boolean[] done) {
        this.manager = manager;
        this.launchType = launchType;
        this.prefs = prefs;
        this.counts = counts;
        this.executor = executor;
        this.coupons = coupons;
        this.done = done;
    }

    @Override
    public void run() {
        // Twelve counts, one per request below. A request skipped because a feature is off counts
        // down at once, so the total stays twelve.
        final CountDownLatch latch = new CountDownLatch(12);
        final RequestOptions noSpinningWheel = new RequestOptions(
                "no_error_dialog",
                launchType == StartupManager.LaunchType.NormalLaunch);

        AccountModel.getInstance().getAccount(new AccountPrefetchCallback(this, latch), noSpinningWheel);

        StoryModel.getInstance().readTopics(1, new TopicPrefetchCallback(this, latch), noSpinningWheel);

        if (CartSession.getInstance().isChirashiEnabled()) {
            ChirashiModel.getInstance().readChirashi(new ChirashiPrefetchCallback(this, latch), noSpinningWheel);
        } else {
            latch.countDown();
        }

        CouponModel.getInstance().getCoupons(new CouponPrefetchCallback(this, latch), noSpinningWheel);

        // Include area images are preloaded by IncludeAreaImagePreloader and do not enter the
        // shared counters.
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
        }, noSpinningWheel);

        MobileAppModel.getInstance().getSideLayout(new SideLayoutPrefetchCallback(this, latch), noSpinningWheel);

        MobileAppModel.getInstance().getSettingsLayout(new SettingsLayoutPrefetchCallback(this, latch), noSpinningWheel);

        if (Config.getInstance().isAccountSettingAvailable()) {
            MobileAppModel.getInstance().getAccountSettingsLayout(new AccountSettingsLayoutPrefetchCallback(this, latch), noSpinningWheel);
        } else {
            latch.countDown();
        }


        MobileAppModel.getInstance().getStoreLayout(new StoreLayoutPrefetchCallback(this, latch), noSpinningWheel);

        // Dialog messages are fetched, but the callback only counts down and schedules no
        // preloads.
        MobileAppModel.getInstance().getDialogMessages(new ApiCallback<DialogMessages>() {
            @Override
            public void onFailure(int statusCode, @Nullable DialogMessages data) {
                latch.countDown();
            }

            @Override
            public void onSuccess(@NonNull DialogMessages response) {
                latch.countDown();
            }
        }, noSpinningWheel);

        // The token job is scheduled without taking a latch count.
        FCMTokenJobService.scheduleJob(manager.getContext());

        // This request and the search layout request below are sent without the options that the
        // other requests use.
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

        // An interrupt ends the wait early and still sets done[0], so preloadImages stops
        // retrying.
        try {
            latch.await();
        } catch (InterruptedException ex) {
        }

        done[0] = true;
    }
}
