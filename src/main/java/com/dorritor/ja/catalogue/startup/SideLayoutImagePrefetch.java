/*
 * Preloads the first label image of one top-level side menu entry, then adds one to the finished
 * counter.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

class SideLayoutImagePrefetch implements Runnable {
    final SideLayoutPrefetchCallback callback;
    final SideLayout.Result result;

    SideLayoutImagePrefetch(SideLayoutPrefetchCallback callback, SideLayout.Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(result.label_detail[0].img_path);
        // Matches the scheduled count that SideLayoutPrefetchCallback added for this entry.
        callback.task.counts.incrementAndGet(1);
    }
}
