/*
 * Turns an account settings layout response into image preload tasks on the shared executor,
 * keeping the scheduled and finished counters in step, and counts down the PrefetchTask latch on
 * both success and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.AccountSettingsLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class AccountSettingsLayoutPrefetchCallback implements ApiCallback<AccountSettingsLayout> {
    final PrefetchTask task;
    final CountDownLatch latch;

    AccountSettingsLayoutPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final AccountSettingsLayout data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final AccountSettingsLayout response) {
        // Every result is added to the scheduled count first, and each is later marked finished
        // exactly once: by its task, by a rejected submit, or at once when it has no image path.
        // Example: 3 results, one without a path, gives scheduled +3 now, finished +1 now and +2
        // as the tasks run.
        task.counts.addAndGet(0, response.results.length);
        for (BaseLayoutObject.Result result : response.results) {
            if (!TextUtils.isEmpty(result.label_detail[0].img_path)) {
                try {
                    task.executor.execute(new AccountSettingsLayoutImagePrefetch(this, result));
                } catch (final RejectedExecutionException e) {
                    task.counts.incrementAndGet(1);
                }
            } else {
                task.counts.incrementAndGet(1);
            }
        }
        // The count-down comes after all scheduled counts were added, so once PrefetchTask's wait
        // ends this response's total is final.
        latch.countDown();
    }
}
