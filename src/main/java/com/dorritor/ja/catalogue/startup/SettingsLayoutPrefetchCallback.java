/*
 * Turns a settings layout response into image preload tasks on the shared executor, keeping the
 * scheduled and finished counters in step, and counts down the PrefetchTask latch on both success
 * and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;
import com.dorritor.ja.catalogue.models.api.mobileapp.SettingsLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class SettingsLayoutPrefetchCallback implements ApiCallback<SettingsLayout> {
    final PrefetchTask task;
    final CountDownLatch latch;

    SettingsLayoutPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final SettingsLayout data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final SettingsLayout response) {
        // All results are counted as scheduled up front, and each is marked finished exactly once.
        // Example: 4 results with 2 empty paths give scheduled +4, finished +2 now and +2 as the
        // tasks complete.
        task.counts.addAndGet(0, response.results.length);
        for(BaseLayoutObject.Result result : response.results) {
            if(!TextUtils.isEmpty(result.label_detail[0].img_path)) {
                try {
                    task.executor.execute(new SettingsLayoutImagePrefetch(this, result));
                }
                catch (final RejectedExecutionException e) {
                    // A rejected submit counts as finished at once so the totals can still match.
                    task.counts.incrementAndGet(1);
                }
            }
            else {
                task.counts.incrementAndGet(1);
            }
        }
        // The count-down follows every scheduled addition, so the totals for this response are
        // final once PrefetchTask's wait ends.
        latch.countDown();
    }
}
