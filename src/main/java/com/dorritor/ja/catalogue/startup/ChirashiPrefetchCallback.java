/*
 * Submits one image preload task for a fetched chirashi and counts down the PrefetchTask latch on
 * both success and failure.
 */
package com.dorritor.ja.catalogue.startup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class ChirashiPrefetchCallback implements ApiCallback<Chirashi> {
    final PrefetchTask task;
    final CountDownLatch latch;

    ChirashiPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final Chirashi data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final Chirashi response) {
        // A response with id 0 schedules nothing and leaves both counters unchanged.
        if (response.id != 0) {
            // Index 0 is the scheduled count; one task covers all of this chirashi's images.
            task.counts.incrementAndGet(0);
            try {
                task.executor.execute(new ChirashiImagePrefetch(this, response));
            }
            catch (final RejectedExecutionException e) {
                // A rejected submit counts as finished at once, so the counters can still become
                // equal.
                task.counts.incrementAndGet(1);
            }
        }
        latch.countDown();
    }
}
