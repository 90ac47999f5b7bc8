/*
 * Preloads the first label image of one account settings layout result on the prefetch executor,
 * then records that preload as finished in the shared counters.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;

class AccountSettingsLayoutImagePrefetch implements Runnable {
    final AccountSettingsLayoutPrefetchCallback callback;
    final BaseLayoutObject.Result result;

    AccountSettingsLayoutImagePrefetch(AccountSettingsLayoutPrefetchCallback callback, BaseLayoutObject.Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().preload(result.label_detail[0].img_path);
        // Index 1 is the finished count; preloadImages shuts the executor down once it equals the
        // scheduled count at index 0.
        callback.task.counts.incrementAndGet(1);
    }
}
