/*
 * Runs a refresh of the startup data off the caller's thread when a link requests it. Only the
 * application's startup sequence is touched.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;

/** Refreshes the server-driven content when a link asks for it (reload=1). */
public final class ReloadHelper {

    private ReloadHelper() {
    }

    /** Starts the background refresh of the startup data on a worker thread and returns at once. */
    public static void reload(@NonNull Uri uri, @NonNull Context appContext) {
        // Each call starts its own named thread, so two quick calls run two refreshes side by
        // side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().getStartupSequence().refreshInBackground();
            }
        }, "ReloadHelper").start();
    }
}
