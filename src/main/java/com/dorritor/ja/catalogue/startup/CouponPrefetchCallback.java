/*
 * Gathers a coupon list's image URLs and barcode image URLs, publishes the list for the review
 * prompt, and submits one preload task per URL. The PrefetchTask latch is counted down on both
 * success and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class CouponPrefetchCallback
        implements ApiCallback<CouponList> {
    final PrefetchTask task;
    final CountDownLatch latch;

    CouponPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final CouponList data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final CouponList response) {
        final List<String> urls = new ArrayList<>();
        // The single-slot array is shared with preloadImages, which reads it after the task
        // completes to update the review prompt.
        task.coupons[0] = response;
        // The barcode template comes from the cached start properties; when it is missing, no
        // barcode images are queued.
        final String barcodeUrl = MobileAppModel.getInstance().getCachedStart().get("barcode_coupon_url");
        for (final CouponList.Coupons couponData : response.coupons) {
            final CouponList.Coupons.Coupon.Images images = couponData.coupon.images;

            if (images != null) {
                if (images.sp != null) {
                    if (!TextUtils.isEmpty(images.sp.url)) {
                        urls.add(couponData.coupon.images.sp.url);
                    }
                }
            }

            // A coupon gets a barcode image only when it has a barcode flag of 1 and an id.
            // Example: a template x__NUMBER__y and id 42 give x42y.
            if (barcodeUrl != null && couponData.coupon.has_barcode == 1 && couponData.coupon.id != null) {
                urls.add(barcodeUrl.replace("__NUMBER__", couponData.coupon.id));
            }
        }

        // The URLs are collected first so the scheduled count is added in one step, before any
        // task can add to the finished count.
        task.counts.addAndGet(0, urls.size());
        for (final String url: urls) {
            try {
                task.executor.execute(new CouponImagePrefetch(this, url));
            }
            catch (final RejectedExecutionException e) {
                // A rejected submit counts as finished at once, keeping the two totals equal.
                task.counts.incrementAndGet(1);
            }
        }
        latch.countDown();
    }
}
