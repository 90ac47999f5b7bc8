/*
 * Preloads the first label image of one side menu child element, then adds one to the finished
 * counter.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

class SideLayoutChildImagePrefetch implements Runnable {
    final SideLayoutPrefetchCallback callback;
    final SideLayout.Result result;

    SideLayoutChildImagePrefetch(SideLayoutPrefetchCallback callback, SideLayout.Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(result.label_detail[0].img_path);
        // Matches the scheduled count that SideLayoutPrefetchCallback added for this child.
        callback.task.counts.incrementAndGet(1);
    }
}
