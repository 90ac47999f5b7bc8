package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.service.content.ImagePrefetcher;

class CouponImagePrefetch implements Runnable {
    final CouponPrefetchCallback callback;
    final String url;

    CouponImagePrefetch(CouponPrefetchCallback x, String s) {
        callback = x;
        url = s;
    }

    @Override
    public void run() {
        ImagePrefetcher.getInstance().prefetch(url);
        // Marks this URL as finished for the shutdown watcher.
        ++callback.task.counts[1];
    }
}
