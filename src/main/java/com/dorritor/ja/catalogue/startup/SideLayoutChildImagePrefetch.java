package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.service.content.ImagePrefetcher;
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
        ImagePrefetcher.getInstance().prefetch(result.label_detail[0].img_path);
        ++callback.task.counts[1];
    }
}
