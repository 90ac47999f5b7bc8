/*
 * Tracks the live include-area banners and starts or stops them as a group. A pause flag, false
 * after construction, blocks starting but not stopping. Banners register through addBannerView and
 * removeBannerView. The single instance comes from the application's singleton registry, not from
 * the private constructor.
 */
package com.dorritor.ja.catalogue.components.include_area;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.Logger;

import java.util.WeakHashMap;

public class IncludeAreaBannerManager {

    private static final String LOG_TAG = "IncludeAreaBannerManager";
    /**
     * Used as a set: every value is 1 and only the keys matter. Keys are held weakly, so a banner
     * that nothing else references drops out of the map without being removed.
     */
    private WeakHashMap<IncludeAreaBanner, Integer> bannerViews;
    private boolean paused;

    private IncludeAreaBannerManager() {
        setPaused(false);
        bannerViews = new WeakHashMap<IncludeAreaBanner, Integer>();
    }

    public static IncludeAreaBannerManager getInstance() {
        return MainApplication.getInstance().getSingleton(IncludeAreaBannerManager.class);
    }

    /**
     * Adding the same banner twice keeps one entry, because put only overwrites its value.
     */
    void addBannerView(IncludeAreaBanner v) {
        bannerViews.put(v, 1);
    }

    void removeBannerView(IncludeAreaBanner v) {
        if (bannerViews.isEmpty()) {
            return;
        }

        try {
            bannerViews.remove(v);
        } catch (UnsupportedOperationException e) {
            Logger.logDebug(LOG_TAG, "removeIncludeBannerView() FAILED: " + e.getMessage());
        }
    }

    public void setPaused(boolean flag) {
        paused = flag;
    }

    public void startAllBanners() {
        if (bannerViews.isEmpty()) {
            return;
        }

        // WeakHashMap accepts a null key, so it is skipped rather than dereferenced in
        // startBanner.
        for (IncludeAreaBanner ib : bannerViews.keySet()) {
            if (ib == null) {
                continue;
            }
            startBanner(ib);
        }
    }

    public void startBanner(IncludeAreaBanner ib) {
        // While paused, every start request is ignored, including each one from startAllBanners;
        // stopBanner has no such check.
        if (paused) {
            return;
        }
        ib.start();
    }

    public void stopAllBanners() {
        if (bannerViews.isEmpty()) {
            return;
        }

        for (IncludeAreaBanner ib : bannerViews.keySet()) {
            if (ib == null) {
                continue;
            }
            stopBanner(ib);
        }
    }

    public void stopBanner(IncludeAreaBanner ib) {
        ib.stop();
    }
}
