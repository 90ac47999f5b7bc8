/*
 * Turns a side menu layout into image preload tasks for each entry and its child elements, keeping
 * the scheduled and finished counters in step, and counts down the PrefetchTask latch on both
 * success and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class SideLayoutPrefetchCallback implements ApiCallback<SideLayout> {
    final PrefetchTask task;
    final CountDownLatch latch;

    SideLayoutPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final SideLayout data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final SideLayout response) {
        // Only top-level entries are counted here; the children of each entry are added inside the
        // loop.
        task.counts.addAndGet(0, response.results.length);
        for(final SideLayout.Result item : response.results) {
            if (!TextUtils.isEmpty(item.label_detail[0].img_path)) {
                try {
                    task.executor.execute(new SideLayoutImagePrefetch(this, item));
                }
                catch (final RejectedExecutionException e) {
                    task.counts.incrementAndGet(1);
                }
            }
            else {
                task.counts.incrementAndGet(1);
            }

            // Entries without children add nothing more. Example: 2 entries, the first with 3
            // children, give scheduled 2 + 3 = 5, and each of the five is marked finished once, by
            // its task, a rejected submit or a missing path.
            if(item.child_elements != null) {
                task.counts.addAndGet(0, item.child_elements.length);
                for(final SideLayout.Result child: item.child_elements) {
                    if (!TextUtils.isEmpty(child.label_detail[0].img_path)) {
                        try {
                            task.executor.execute(new SideLayoutChildImagePrefetch(this, child));
                        }
                        catch (final RejectedExecutionException e) {
                            task.counts.incrementAndGet(1);
                        }
                    }
                    else {
                        task.counts.incrementAndGet(1);
                    }
                }
            }
        }
        // Reached after all counts for entries and children were added, so the totals are final
        // once PrefetchTask's wait ends.
        latch.countDown();
    }
}
