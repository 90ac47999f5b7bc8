/*
 * Connects the drawer's ExpandableListView to a DrawerMenuAdapter and feeds it the side layout
 * published by MobileAppModel, through an observer that callers attach and detach with
 * registerObserver and unregisterObserver. Each non-null layout replaces the adapter's data. Every
 * group is then either left expanded, or expanded and collapsed again, depending on a flag in the
 * cached start data. The adapter's guard flags are raised around both loops, so these changes made
 * in code never act as menu taps.
 */
package com.dorritor.ja.catalogue.drawer;

import android.text.TextUtils;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;

public class DrawerMenuController
{

    private final DrawerMenuAdapter adapter;

    private final ExpandableListView listView;

    private ApiObserver<SideLayout> layoutObserver = new ApiObserver<SideLayout>() {
        @Override
        public void onChanged(SideLayout sideLayout)
        {
            onSideLayoutChanged(sideLayout);
        }
    };

    public DrawerMenuController(@NonNull DrawerLayout drawerLayout,
            @NonNull ExpandableListView listView, @NonNull TransitionManager actionHandler)
    {
        this.adapter = new DrawerMenuAdapter(listView.getContext(), drawerLayout, actionHandler);
        this.listView = listView;
        listView.setAdapter(adapter);

        //no groupIndicator
        listView.setGroupIndicator(null);
        // The adapter draws its own arrow, so the list's default group and child indicators are
        // removed.
        listView.setChildIndicator(null);
    }

    public void flashAllGroups()
    {
        // Each group ends collapsed; the flag stops the adapter from treating these expand and
        // collapse calls as clicks on childless groups.
        adapter.setTogglingAll(true);

        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            listView.expandGroup(i);
            listView.collapseGroup(i);
        }

        adapter.setTogglingAll(false);
    }

    public void expandAllGroups()
    {
        adapter.setExpandingAll(true);

        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            listView.expandGroup(i);
        }

        adapter.setExpandingAll(false);
    }

    public boolean isHamburgerDefaultOpen()
    {
        // TextUtils.equals gives false for a missing value, so groups start expanded only when the
        // value is exactly "1".
        return TextUtils.equals(MobileAppModel.getInstance().getCachedStart().get("hamburger_default_open_available"), "1");
    }

    public void registerObserver()
    {
        MobileAppModel.getInstance().registerSideLayoutObserver(layoutObserver);
    }

    public void unregisterObserver()
    {
        MobileAppModel.getInstance().unregisterSideLayoutObserver(layoutObserver);
    }

    public void onSideLayoutChanged(@Nullable SideLayout layout)
    {
        if (null == layout) {
            return;
        }
        // Set before the loops below, since they take the group count from this layout.
        adapter.setLayout(layout);

        if (isHamburgerDefaultOpen()) {
            expandAllGroups();
        } else {
            flashAllGroups();
        }

    }

}
