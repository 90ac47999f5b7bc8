/*
 * Preloads one topic image URL on the prefetch executor, then adds one to the finished counter.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;

class TopicImagePrefetch implements Runnable {
    final TopicPrefetchCallback callback;
    final String url;

    TopicImagePrefetch(TopicPrefetchCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(url);
        callback.task.counts.incrementAndGet(1);
    }
}
