/*
 * Membership tab: builds its content view, finds the include-area container and the MemberIdView,
 * and starts the font-size watch. On the first onActivityCreated it creates the include adapter,
 * loads its data and registers an observer. Every onActivityCreated registers the child fragment
 * manager and notifies the adapter, so a recreated view gets its include area drawn. The observer
 * posts that redraw to the main thread. The font-size receiver is released with the view, and the
 * adapter only when the fragment itself is destroyed.
 */
package com.dorritor.ja.catalogue.tabs.membership;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.member_id.MemberIdView;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;

public class MembershipTabFragment extends BaseTabFragment {

    private MembershipIncludeAdapter adapter;
    private LinearLayout includeAreaLayout;
    private MemberIdView memberIdView;

    /**
     * Change and invalidation both rebuild the include area. The observer is registered once, when
     * the adapter is created.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            refreshIncludeArea();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            refreshIncludeArea();
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.createContentView(inflater, container, savedInstanceState);

        // Both views must be in the layout, because memberIdView is used straight away.
        includeAreaLayout = v.findViewById(R.id.linearLayoutIncludeArea);

        memberIdView = v.findViewById(R.id.memberIdView);
        memberIdView.setTouchEffectEnable(true);
        // Paired with unregisterFontSizeReceiver in onDestroyView, so each new view starts its own
        // watch.
        memberIdView.startFontSizeWatch();

        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_membership_container;
    }

    @Override
    protected String getTabTag() {
        return "barcode_attached_tab";
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/membership/";
    }

    @Override
    public int getTabIndex() {
        return 3;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter outlives view recreation, so it is built, loaded and observed only once per
        // fragment instance.
        if (adapter == null) {
            adapter = new MembershipIncludeAdapter(getContext(), getPresenter());
            adapter.loadData();
            adapter.registerDataSetObserver(adapterObserver);
        }

        getPresenter().registerTabFragmentManager(R.id.tab_content2, TransitionManager.memberTabId, getChildFragmentManager());

        // Fills the newly created includeAreaLayout, which would otherwise stay empty until the
        // next data change.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Released only at fragment destruction, which matches the adapter being created once
            // per fragment.
            adapter.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        memberIdView.unregisterFontSizeReceiver();
    }

    private void refreshIncludeArea() {
        // Posting lets observer callbacks from any thread touch views safely. The field is read
        // when the runnable runs, so the current includeAreaLayout is used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.populateLayout(includeAreaLayout);
            }
        });
    }
}
