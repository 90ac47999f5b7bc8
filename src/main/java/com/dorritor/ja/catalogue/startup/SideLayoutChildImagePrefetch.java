package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

class SideLayoutChildImagePrefetch implements Runnable {
    final SideLayoutPrefetchCallback callback;
    final SideLayout.Result result;

    SideLayoutChildImagePrefetch(SideLayoutPrefetchCallback x, SideLayout.Result r) {
        callback = x;
        result = r;
    }

    @Override
    public void run() {
        // Same as the top-level prefetch, for one child element: only the first label_detail
        // entry.
        ImageLoader.getInstance().preload(result.label_detail[0].img_path);
        callback.task.counts.incrementAndGet(1);
    }
}
