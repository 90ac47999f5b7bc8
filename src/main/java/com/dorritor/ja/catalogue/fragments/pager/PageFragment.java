/*
 * Base for screens that are pages in a tab's pager and need to know when they become the page on
 * show. While started, a pager page listens for the local "page_selected" broadcast. It compares
 * the broadcast's position with its own "position" argument and calls onPageSelected or
 * onPageDeselected, but only while its tab is the current one. The receiver is registered in
 * onStart and removed in onStop, so stopped pages get no events. Pages that are, or sit inside, a
 * linkage wrapper skip this and get the calls from the wrapper. The page's tab comes from its
 * arguments or, failing that, from the tab lookup of its content name.
 */
package com.dorritor.ja.catalogue.fragments.pager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;

/**
 * A screen that can be a page of a tab's pager (its arguments then carry "position"). The page
 * learns that it was selected or left through onPageSelected / onPageDeselected: from the
 * "page_selected" broadcast of the tab's pager, or from the RequiredLinkageFragment that hosts it.
 */
public abstract class PageFragment extends BaseFragment implements NavigationController.TabChangeListener {

    /** Argument with the scheme host the page was created for. */
    public static final String ARG_CONTENT_NAME = "content_name";
    /** Argument with the 0-based tab of the pager holding the page (-1: not in the tab bar). */
    public static final String ARG_TAB_POSITION = "tab_position";

    /**
     * One instance serves every broadcast while the page is started; the same object must be
     * passed to unregisterReceiver in onStop.
     */
    private final BroadcastReceiver pageSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for a tab that is not the current one are dropped, as are those arriving
            // after the fragment left its activity.
            if (getActivity() == null || !isSelectedTab()) return;
            Bundle extras = intent.getExtras();
            // Subclasses always get a non-null bundle, even when the broadcast carried no extras.
            if (extras == null) extras = new Bundle();
            // A broadcast without a position reads as -1. getArguments() is non-null here because
            // only pager children, which have a "position" argument, register this receiver.
            if (getArguments().getInt("position") == intent.getIntExtra("position", -1)) {
                onPageSelected(extras);
            } else {
                onPageDeselected(extras);
            }
        }
    };
    /**
     * Set only when onStart registered the receiver, so onStop unregisters exactly once and never
     * for a page that did not register.
     */
    private boolean receiverRegistered;
    /**
     * Kept across stop and start of the same instance, so the self-selection in onStart fires once
     * per fragment, not on every return to the screen.
     */
    private boolean initialSelectionDelivered;

    public PageFragment() {
    }

    /** The page became the selected page of its tab, or was opened by a link with these args. */
    public void onPageSelected(@NonNull Bundle args) {
    }

    /** Another page of the same tab became selected. */
    public void onPageDeselected(@NonNull Bundle args) {
    }

    /** The tab or page holding this screen became visible. */
    @Override
    public void onVisible() {
    }

    /** Bundle of the segment shown first; none by default. */
    @Nullable
    public Bundle getSegmentArguments() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A linkage wrapper has its own receiver and hands the events on to the page it hosts.
        if (isPagerChild() && !(this instanceof RequiredLinkageFragment)
                && !(getParentFragment() instanceof RequiredLinkageFragment)) {
            LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(pageSelectedReceiver, new IntentFilter("page_selected"));
            receiverRegistered = true;
            // The pager's first broadcast comes before its pages exist: the default page selects
            // itself once.
            if (!initialSelectionDelivered && getArguments().getInt("position", -1)
                    == getArguments().getInt("default_position", Integer.MIN_VALUE)) {
                // Example: position 2 with default_position 2 selects the page once. A missing
                // default_position reads as Integer.MIN_VALUE and a missing position as -1, so two
                // missing values never match.
                initialSelectionDelivered = true;
                onPageSelected(new Bundle());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, so a page that never registered does not try to unregister.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pageSelectedReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the subclass hook after the base teardown; the default hook does nothing.
        cancelPendingThreads();
    }

    /** True when the screen is a page of a tab's pager. */
    public boolean isPagerChild() {
        Bundle args = getArguments();
        // Only the presence of the key counts, not its value, so position 0 still marks a pager
        // page.
        return args != null && args.containsKey("position");
    }

    /**
     * True when the tab holding this page is the current tab: the tab given by the pager
     * (ARG_TAB_POSITION, -1 outside the tab bar), else the tab whose menu links to the content.
     */
    public boolean isSelectedTab() {
        TransitionManager manager = getPresenter();
        // Without a presenter no tab can be compared, so the page reports itself as not selected.
        if (manager == null) return false;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_TAB_POSITION)) {
            // The pager's tab index always wins over the content lookup; -1 matches only if the
            // current tab index is also -1.
            return args.getInt(ARG_TAB_POSITION) == manager.getCurrentTabIndex();
        }
        // The lookup by content name needs the cached start data; until it is loaded the answer is
        // false.
        if (MobileAppModel.getInstance().getCachedStart() == null) return false;
        // Only the first element of the pair returned by findTabPosition is used.
        int tab = TransitionManager.findTabPosition(getContentName()).first;
        // A negative tab, meaning the content is in no tab, is never selected, even when the
        // current index is negative too.
        return tab >= 0 && tab == manager.getCurrentTabIndex();
    }

    /** The 0-based tab this page belongs to, -1 when not known. */
    public int getTabPosition() {
        Bundle args = getArguments();
        // Reads the same key as isSelectedTab but never falls back to the content lookup.
        return args != null ? args.getInt(ARG_TAB_POSITION, -1) : -1;
    }

    /** The scheme host of the content; "" when the page was not made from a link. */
    @NonNull
    public String getContentName() {
        Bundle args = getArguments();
        String name = args != null ? args.getString(ARG_CONTENT_NAME) : null;
        // Missing arguments and a missing key both give the empty string, so callers need no null
        // check.
        return name != null ? name : "";
    }

    /** Defaults to the content name. */
    @NonNull
    @Override
    public String getScreenName() {
        return getContentName();
    }

    /** The kind of page, e.g. "web"; "native" for screens drawn by the app. */
    @NonNull
    public String getPageType() {
        return "native";
    }

    public boolean isActivityFinishing() {
        Activity activity = getActivity();
        // A detached fragment counts as finishing, so callers can treat both cases the same before
        // using the activity.
        return activity == null || activity.isFinishing();
    }

    /** Stops worker threads; called when the fragment is destroyed. */
    public void cancelPendingThreads() {
    }

    /** Re-evaluates toolbar and options menu after the page changed. */
    public void updateToolbar() {
        // The menu is always refreshed; the toolbar is rebuilt only when the host is a
        // BaseActivity.
        refreshOptionsMenu();
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setupToolbar();
        }
    }
}
