/*
 * Turns a topic list into one image preload task per topic that has an image URL. It keeps the
 * scheduled and finished counters in step and counts down the PrefetchTask latch on both success
 * and failure.
 */
package com.dorritor.ja.catalogue.startup;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.axes.story.StoryImageUtils;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.story.TopicList;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

class TopicPrefetchCallback implements ApiCallback<TopicList> {
    final PrefetchTask task;
    final CountDownLatch latch;

    TopicPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final TopicList data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final TopicList response) {
        // A null topic array schedules nothing, and only the latch is counted down.
        if (response.topics != null) {
            task.counts.addAndGet(0, response.topics.length);
            for (final TopicList.Topic topic: response.topics) {
                // The URL is resolved per topic by StoryImageUtils. An empty result counts as
                // finished at once. Example: 3 topics, one without an image, give scheduled +3 and
                // finished +1 immediately.
                final String url = StoryImageUtils.getStoryImageUrl(topic);
                if (!TextUtils.isEmpty(url)) {
                    try {
                        task.executor.execute(new TopicImagePrefetch(this, url));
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
        // Reached after all scheduled counts were added, so once PrefetchTask's wait ends the
        // topic totals are final.
        latch.countDown();
    }
}
