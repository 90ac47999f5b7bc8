/*
 * Turns a store layout response into image preload tasks on the shared executor. It keeps the
 * scheduled and finished counters equal in total, and counts down the PrefetchTask latch on both
 * success and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class StoreLayoutPrefetchCallback implements ApiCallback<StoreLayout> {
    final PrefetchTask task;
    final CountDownLatch latch;

    StoreLayoutPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final StoreLayout data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final StoreLayout response) {
        // All results are counted as scheduled before the loop. Results without a label detail,
        // empty paths and rejected tasks count as finished immediately, keeping the totals equal.
        task.counts.addAndGet(0, response.results.length);
        for (StoreLayout.Result result : response.results) {
            if (result.label_detail.length > 0 && !TextUtils.isEmpty(result.label_detail[0].img_path)) {
                try {
                    task.executor.execute(new StoreLayoutImagePrefetch(this, result));
                } catch (final RejectedExecutionException e) {
                    task.counts.incrementAndGet(1);
                }
            } else {
                task.counts.incrementAndGet(1);
            }
        }
        // The count-down follows every scheduled addition, so this response's totals are final
        // once PrefetchTask's wait ends.
        latch.countDown();
    }
}
