package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.service.content.ImagePrefetcher;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

class ChirashiImagePrefetch implements Runnable {

    final ChirashiPrefetchCallback callback;
    final Chirashi chirashi;

    ChirashiImagePrefetch(ChirashiPrefetchCallback x, Chirashi c) {
        callback = x;
        chirashi = c;
    }

    @Override
    public void run() {
        // The thumbnail is always fetched, while the front and back images are optional. A single
        // count covers all three, matching the single scheduled count.
        ImagePrefetcher.getInstance().prefetch(chirashi.thumbnail_img.url);
        if (chirashi.urls.catalog.front != null) {
            ImagePrefetcher.getInstance().prefetch(chirashi.urls.catalog.front.img);
        }
        if (chirashi.urls.catalog.back != null) {
            ImagePrefetcher.getInstance().prefetch(chirashi.urls.catalog.back.img);
        }
        ++callback.task.counts[1];
    }
}
