/*
 * Marks a screen whose view is counted on resume; each implementation answers whether that applies
 * to it.
 */
package com.dorritor.ja.catalogue.features.screens;

/**
 * A screen that reports its screen view itself when resumed (GoogleAnalyticsTracker then skips it
 * when it becomes visible again, so one appearance is not counted twice).
 */
public interface TrackedFragment {

    boolean isTrackedOnResume();
}
