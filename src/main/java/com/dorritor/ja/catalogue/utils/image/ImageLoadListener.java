/*
 * Declares callbacks for one ImageLoader.loadImage request. Only completion and failure must be
 * implemented, since start and cancellation default to doing nothing, and ImageLoader passes null
 * for the view.
 */
package com.dorritor.ja.catalogue.utils.image;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Told about one image load. onLoadingStarted runs on the caller's thread; the other calls arrive
 * on the main thread.
 */
public interface ImageLoadListener {

    default void onLoadingStarted(String imageUri, @Nullable View view) {
    }

    void onLoadingComplete(String imageUri, @Nullable View view, Bitmap loadedImage);

    void onLoadingFailed(String imageUri, @Nullable View view, FailReason failReason);

    default void onLoadingCancelled(String imageUri, @Nullable View view) {
    }
}
