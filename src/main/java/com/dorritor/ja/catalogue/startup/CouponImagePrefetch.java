/*
 * Preloads one coupon image URL on the prefetch executor and then records it as finished.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;

class CouponImagePrefetch implements Runnable {
    final CouponPrefetchCallback callback;
    final String url;

    CouponImagePrefetch(CouponPrefetchCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(url);
        callback.task.counts.incrementAndGet(1);
    }
}
