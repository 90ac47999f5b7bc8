/*
 * Ties a fragment's lifetime to a check-in held by the CheckInManager singleton. onCreate builds a
 * CheckInStore from arguments whose keys carry the "scheme:" prefix and checks in with it.
 * onViewCreated checks in again if the manager has lost the check-in, and onDestroy checks out. A
 * tab-change listener, registered once per instance with the presenter, checks out whenever the
 * tab switches while a check-in is active. checkInStore, annotated @InstanceState, records whether
 * this fragment checked in and is the store reused when checking in again.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.common.Logger;

public abstract class AbstractCheckInFragment extends BaseFragment {
    /**
     * Non-null only when a store was built from the arguments or restored; isCheckedIn reports
     * this fragment's state, not the manager's global one.
     */
    @InstanceState
    protected CheckInStore checkInStore;
    private TabHost.OnTabChangeListener tabChangeListener;

    public boolean isCheckedIn() {
        return checkInStore != null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null guard keeps the listener from being registered twice if onActivityCreated runs
        // again on the same instance.
        if (tabChangeListener == null) {
            tabChangeListener = new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabTag) {
                    // Tests the manager's global state, so a tab change ends any active check-in;
                    // the logged store number is null when this fragment never checked in.
                    if (CheckInManager.getInstance().isCheckedIn()) {
                        CheckInManager.getInstance().checkOut();
                        Logger.logInfo("AbstractCheckInFragment", "Checked Out, caused by tab change: "
                                + (checkInStore != null ? checkInStore.getStoreNo() : null));
                    }
                }
            };
            getPresenter().addTabChangeListener(tabChangeListener);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // createFrom may yield null, and then no check-in happens and the fragment stays
            // unchecked.
            checkInStore = CheckInStore.createFrom(getArguments(), "scheme:");
            if (checkInStore != null) {
                CheckInManager.getInstance().checkIn(checkInStore);
                Logger.logInfo("AbstractCheckInFragment", "Checked In: " + checkInStore.getStoreNo());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkInStore != null) {
            // checkOut takes no store, so it ends whatever check-in the manager currently holds.
            CheckInManager.getInstance().checkOut();
            Logger.logInfo("AbstractCheckInFragment", "Checked Out: " + checkInStore.getStoreNo());
        }
        if (tabChangeListener != null) {
            // Unregistering here stops the presenter from calling back into a destroyed fragment.
            getPresenter().removeTabChangeListener(tabChangeListener);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check in again if the check-in state has been lost
        if (checkInStore != null && !CheckInManager.getInstance().isCheckedIn()) {
            // Uses the same store kept in checkInStore, so a recreated view resumes the original
            // check-in.
            CheckInManager.getInstance().checkIn(checkInStore);
            Logger.logInfo("AbstractCheckInFragment", "Re-Checked In: " + checkInStore.getStoreNo());
        }
    }
}
