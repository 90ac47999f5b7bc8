/*
 * Warms the image cache for include-area images on a background thread, ordering the work by area
 * type. The static preload call builds the type order from a newline-separated list in the cached
 * start data, with any default types it leaves out appended after it. If prefetching is switched
 * on there, it interrupts any running worker and starts a new one. The worker reads each type's
 * two-dimensional column array from every layout result by reflection, using the type name as the
 * field name, and preloads each non-empty img_path. A worker that finishes without interruption
 * drops the shared instance, so the next call starts from a fresh one.
 */
package com.dorritor.ja.catalogue.includearea.preload;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IncludeAreaImagePreloader
{

    private static final String TAG = "IncludeAreaImagePreloader";

    /**
     * The newest worker; clearInstance compares the running thread with it to decide whether the
     * instance may be dropped.
     */
    private PreloadThread preloadThread;

    private static IncludeAreaImagePreloader instance;

    @NonNull
    private String[] sortByPriority(@Nullable String[] priorityList)
    {
        // Default order, used for every type the server list does not name.
        List<String> before = new ArrayList<>(Arrays.asList(
                "chirashi",
                "chirashi_storenews",
                "message",
                "story",
                "membership",
                "store"));
        List<String> after = new ArrayList<>();

        if (null != priorityList && priorityList.length > 0) {
            for (String key : priorityList) {
                if (!TextUtils.isEmpty(key)) {
                    // Named keys come first, in server order, and are taken out of the defaults so
                    // no default is listed twice: ["story","x"] gives story, x, chirashi,
                    // chirashi_storenews, message, membership, store.
                    after.add(key);
                    before.remove(key);
                }
            }
        }

        //add remain elementes in `before` to end of `after`
        after.addAll(before);

        return after.toArray(new String[after.size()]);
    }

    private static synchronized IncludeAreaImagePreloader getInstance()
    {
        if (null == instance) {
            instance = new IncludeAreaImagePreloader();
        }
        return instance;
    }

    @Nullable
    private String[] readPriorityList()
    {
        //check start
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (null == start) return null;

        //parse list from start
        String strList = start.get("includearea_img_priority");
        if (null == strList) return null;

        //parse list string to array
        return parseList(strList);
    }

    private static boolean isPrefetchingAvailable()
    {
        return isPrefetchingEnabled(MobileAppModel.getInstance().getCachedStart());
    }

    /**
     * Needs a start object with the key present and parsing as the integer 1; a missing start or
     * key gives false.
     */
    private static boolean isPrefetchingEnabled(@Nullable Start start)
    {
        try {
            return start != null &&
                    start.get("includearea_img_prefetching_available") != null &&
                    start.getInt("includearea_img_prefetching_available") == 1;
        } catch (NumberFormatException exception) {
            // 値が数値ではない場合をcatch
            return false;
        }
    }

    public static synchronized void preload(@Nullable IncludeAreaLayout layout)
    {
        if (null == layout) {
            return;
        }

        IncludeAreaImagePreloader.getInstance().startPreload(layout);
    }

    private void clearInstance()
    {
        // Under the lock that preload holds while it restarts: a replaced thread keeps the instance.
        synchronized (IncludeAreaImagePreloader.class) {
            if (preloadThread == Thread.currentThread()) {
                instance = null;
            }
        }
    }

    @Nullable
    private String[] parseList(@NonNull String strList)
    {
        // Spaces, tabs and carriage returns are removed everywhere, not only at the ends, and the
        // text is split on newlines: "story \r\nmessage\n\n" gives story and message.
        String[] lines = strList.replaceAll("\r|\t| ", "").split("\n");

        // String.split drops trailing empty strings, so text made only of newlines yields no lines
        // and returns null.
        if (0 == lines.length) {
            return null;
        }

        List<String> list = new ArrayList<>();
        for (String l : lines) {
            //ignore empty
            if (!TextUtils.isEmpty(l)) {
                list.add(l);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    private void startPreload(@NonNull IncludeAreaLayout layout)
    {
        //read priority list and restart thread
        String[] priorityList = readPriorityList();
        priorityList = sortByPriority(priorityList);

        restartPreloadThread(layout, priorityList);
    }

    private void restartPreloadThread(@NonNull IncludeAreaLayout layout, @Nullable String[] priorityList)
    {
        //プリフェッチが有効ではない場合
        if (!isPrefetchingAvailable()) {
            // When prefetching is off, a worker already running is left alone and the new layout
            // is not loaded.
            return;
        }

        //今あるThreadをstop
        if (null != preloadThread) {
            // The old worker checks its interrupt flag before each column, so it stops at its next
            // image rather than at once.
            preloadThread.interrupt();
        }

        //新しくthreadを作り
        preloadThread = new PreloadThread();
        preloadThread.setLayout(layout);
        preloadThread.setTypes(priorityList);
        preloadThread.start();
    }

    private class PreloadThread extends Thread
    {

        private IncludeAreaLayout layout;

        private String[] typeNames;

        public void setLayout(IncludeAreaLayout layout)
        {
            this.layout = layout;
        }

        public void setTypes(String[] typeNames)
        {
            this.typeNames = typeNames;
        }

        @Override
        public void run()
        {
            super.run();

            // With nothing to load, the worker still clears the instance, unless it was
            // interrupted, in which case the instance stays with the worker that replaced it.
            if (null == layout || null == typeNames || null == layout.results) {
                //finish
                if (!isInterrupted()) {
                    IncludeAreaImagePreloader.this.clearInstance();
                }
                return;
            }

            for (IncludeAreaLayout.Results result : layout.results) {
                for (String includeAreaType : typeNames) {

                    //reflection getting include-area list
                    try {
                        // The type name must match a field of Results exactly; unknown names fall
                        // through to the NoSuchFieldException branch and are only logged.
                        Field listField = IncludeAreaLayout.Results.class.getDeclaredField(includeAreaType);
                        IncludeAreaLayout.Results.IncludeAreaColumn[][] list = (IncludeAreaLayout.Results.IncludeAreaColumn[][]) listField.get(result);

                        if (null != list) {
                            for (IncludeAreaLayout.Results.IncludeAreaColumn[] columns : list) {

                                if (null == columns) {
                                    continue;
                                }

                                for (IncludeAreaLayout.Results.IncludeAreaColumn column : columns) {
                                    // Checked for each column so that a restart halts this pass;
                                    // returning here also skips clearInstance.
                                    if (isInterrupted()) {
                                        //stop all preload
                                        return;
                                    }

                                    if (null == column || TextUtils.isEmpty(column.img_path)) {
                                        continue;
                                    }
                                    Logger.logWarning("IncludeAreaImagePreLoadTask", "Load IncludeAreaType:" + includeAreaType + " Image:" + column.img_path);

                                    //preload image
                                    ImageLoader.getInstance().preload(column.img_path);
                                }
                            }
                        }
                    } catch (NoSuchFieldException exception) {
                        //元配列の中で"includeAreaType"と言う配列はない場合、飛ばす
                        Logger.logWarning(TAG, String.format("%s is not exists in IncludeAreaLayout", includeAreaType));
                    } catch (IllegalAccessException exception) {
                        //アクセスできない場合、何もせず飛ばす
                    }
                }
            }
            //finish
            if (!isInterrupted()) {
                // Only an uninterrupted worker gets here, and clearInstance also checks that it is
                // still the current worker.
                IncludeAreaImagePreloader.this.clearInstance();
            }
        }

    }
}
