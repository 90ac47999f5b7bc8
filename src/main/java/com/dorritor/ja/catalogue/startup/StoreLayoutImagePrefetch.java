/*
 * Preloads the first label image of one store layout result, then adds one to the finished
 * counter.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout;

class StoreLayoutImagePrefetch implements Runnable {
    final StoreLayoutPrefetchCallback callback;
    final StoreLayout.Result result;

    StoreLayoutImagePrefetch(StoreLayoutPrefetchCallback callback, StoreLayout.Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // Reached only when label_detail has an entry with a non-empty path, as
        // StoreLayoutPrefetchCallback checks before submitting.
        ImageLoader.getInstance().preload(result.label_detail[0].img_path);
        callback.task.counts.incrementAndGet(1);
    }
}
