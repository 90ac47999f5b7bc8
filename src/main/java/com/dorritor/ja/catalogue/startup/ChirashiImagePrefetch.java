/*
 * Preloads the thumbnail and any catalogue front and back images of one chirashi, then records one
 * finished preload for the whole set.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

class ChirashiImagePrefetch implements Runnable {

    final ChirashiPrefetchCallback callback;
    final Chirashi chirashi;

    ChirashiImagePrefetch(ChirashiPrefetchCallback callback, Chirashi chirashi) {
        this.callback = callback;
        this.chirashi = chirashi;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(chirashi.thumbnail_img.url);
        // Front and back pages may be absent; only the thumbnail is preloaded unconditionally.
        if (chirashi.urls.catalog.front != null) {
            ImageLoader.getInstance().preload(chirashi.urls.catalog.front.img);
        }
        if (chirashi.urls.catalog.back != null) {
            ImageLoader.getInstance().preload(chirashi.urls.catalog.back.img);
        }
        // One finished count matches the single scheduled count that ChirashiPrefetchCallback
        // added for this task.
        callback.task.counts.incrementAndGet(1);
    }
}
