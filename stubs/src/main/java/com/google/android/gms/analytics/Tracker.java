package com.google.android.gms.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (see {@link GoogleAnalytics} for why). Each hit sent is
 * kept, as measurement-protocol parameters: the hit's own ones plus the tracker's tracking id
 * ({@code &tid}) and current screen name ({@code &cd}).
 */
public class Tracker {
    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private String mScreenName;

    Tracker(@NonNull String trackingId) {
        mTrackingId = trackingId;
    }

    /** The screen name sent with every later hit. */
    public void setScreenName(@Nullable String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(@NonNull Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hit.putAll(params);
        mSentHits.add(hit);
    }

    @NonNull
    public String getTrackingId() {
        return mTrackingId;
    }

    /** The hits sent so far, oldest first. */
    @NonNull
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(mSentHits));
    }
}
