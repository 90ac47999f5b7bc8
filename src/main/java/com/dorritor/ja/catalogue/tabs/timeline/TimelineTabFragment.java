/*
 * Timeline tab: supplies its layout, tag, screen name and index to BaseTabFragment. After activity
 * creation it registers its child fragment manager with the presenter under the timeline tab id.
 */
package com.dorritor.ja.catalogue.tabs.timeline;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;

public class TimelineTabFragment extends BaseTabFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_timeline_tab_container;
    }

    @Override
    protected String getTabTag() {
        return "timeline_tab";
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/message/";
    }

    @Override
    public int getTabIndex() {
        return 3;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The home and membership tabs make the same call with tab_content6 and tab_content2 and
        // their own ids, so each tab routes into its own container.
        getPresenter().registerTabFragmentManager(R.id.tab_content1, TransitionManager.timelineTabId, getChildFragmentManager());
    }
}
