/*
 * Wraps Glide in a process-wide singleton, which needs register before any load because every
 * Glide call and cache path is built from appContext. Glide requests start on the main thread
 * through runOnMain. The named-cache path waits for a Glide download on its own thread pool, and
 * preload waits on the caller's thread. Named images live in an images folder under the app's
 * files directory, each beside a .url file holding its source URL, and findCachedImage accepts the
 * image only while the two match.
 */
package com.dorritor.ja.catalogue.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's image loader (Glide underneath): loads into views, loads with a listener, preloads
 * into the disk cache, and keeps named images (the member barcode) as files tied to their URL.
 */
public final class ImageLoader {

    /** Told when a named-cache load has shown its image; isCached is true when the file was used. */
    public interface LoadCallback {
        void onLoadFinished(boolean isCached);
    }

    private static final ImageLoader sInstance = new ImageLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An unbounded cached pool, so many simultaneous named-cache loads start as many threads,
     * which are reused once idle.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Context appContext;

    private ImageLoader() {
    }

    @NonNull
    public static ImageLoader getInstance() {
        return sInstance;
    }

    public void register(@NonNull Context context) {
        // The application context is kept rather than the caller's, so no activity is held beyond
        // its life; a later call replaces it.
        appContext = context.getApplicationContext();
    }

    /** Shows the image of url in target, asynchronously; an empty url does nothing. */
    public void load(@Nullable final String url, @NonNull final ImageView target) {
        if (TextUtils.isEmpty(url)) return;
        // Glide's into must run on the main thread, so a call from a worker thread is posted
        // rather than run inline.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Glide.with(appContext).load(url).into(target);
            }
        });
    }

    /** Loads url as a bitmap and tells the listener; the result arrives on the main thread. */
    public void loadImage(@Nullable final String url, @NonNull final ImageLoadListener listener) {
        // Started is reported synchronously on the calling thread, before an empty url is even
        // rejected, so every call sees it.
        listener.onLoadingStarted(url, null);
        if (TextUtils.isEmpty(url)) {
            // The failure is posted rather than called directly, so it arrives on the main thread
            // like the Glide results.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadingFailed(url, null, new FailReason(FailReason.FailType.UNKNOWN, null));
                }
            });
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Glide.with(appContext).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        listener.onLoadingComplete(url, null, resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        listener.onLoadingFailed(url, null, new FailReason(FailReason.FailType.IO_ERROR, null));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        listener.onLoadingCancelled(url, null);
                    }
                });
            }
        });
    }

    /**
     * Shows the image stored under cacheFileName when it was stored for this url and no update is
     * forced; otherwise downloads it, stores it under that name and shows it. The callback may
     * arrive off the main thread.
     */
    public void loadImage(@NonNull final String url, @NonNull final String cacheFileName,
                          @NonNull final ImageView target, final boolean forceUpdate,
                          @NonNull final LoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With forceUpdate the lookup is skipped, so a stored file whose key matches is
                // still replaced by a fresh download.
                File cached = forceUpdate ? null : findCachedImage(url, cacheFileName);
                boolean fromCache = cached != null;
                if (!fromCache) {
                    try {
                        // Blocks this pool thread until Glide has the file in its own disk cache;
                        // get throws on any download failure.
                        File downloaded = Glide.with(appContext).downloadOnly().load(url).submit().get();
                        cached = getCacheFile(cacheFileName);
                        // The file is copied out of Glide's cache, which may evict it, and the
                        // image is written before its key, so a key naming this url appears only
                        // after the copy finishes.
                        copy(downloaded, cached);
                        writeText(getKeyFile(cacheFileName), url);
                    } catch (Exception e) {
                        return;
                    }
                }
                // Decoded at full size on the worker thread, so only setting the bitmap has to go
                // to the main thread.
                final Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.setImageBitmap(bitmap);
                    }
                });
                // Called on the pool thread right after posting, so it may run before the bitmap
                // is on screen.
                callback.onLoadFinished(fromCache);
            }
        });
    }

    /** The file stored under cacheFileName for this url, or null. */
    @Nullable
    public File findCachedImage(@NonNull String url, @NonNull String cacheFileName) {
        // Example: name "barcode" is valid for url U only if images/barcode exists and
        // images/barcode.url reads exactly U; a missing key file or another URL gives null.
        File file = getCacheFile(cacheFileName);
        if (!file.exists()) return null;
        return url.equals(readText(getKeyFile(cacheFileName))) ? file : null;
    }

    public void deleteCachedImage(@NonNull String cacheFileName) {
        getCacheFile(cacheFileName).delete();
        getKeyFile(cacheFileName).delete();
    }

    /** Downloads url into the disk cache and waits for it; for worker threads. */
    public void preload(@Nullable String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            Glide.with(appContext).downloadOnly().load(url).submit().get();
        } catch (Exception ignore) {
            // A failed preload is loaded again when the image is shown.
        }
    }

    private void runOnMain(@NonNull Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @NonNull
    private File getCacheFile(@NonNull String cacheFileName) {
        File dir = new File(appContext.getFilesDir(), "images");
        // The folder is created on every lookup, so the first store needs no separate setup;
        // mkdirs does nothing when it already exists.
        dir.mkdirs();
        return new File(dir, cacheFileName);
    }

    @NonNull
    private File getKeyFile(@NonNull String cacheFileName) {
        return new File(getCacheFile(cacheFileName).getPath() + ".url");
    }

    private static void copy(@NonNull File from, @NonNull File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void writeText(@NonNull File file, @NonNull String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Nullable
    private static String readText(@NonNull File file) {
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from the file length and filled by repeated reads, since one read
            // may return fewer bytes; at end of stream only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable key counts as absent, so findCachedImage returns null and the caller
            // downloads again.
            return null;
        }
    }
}
