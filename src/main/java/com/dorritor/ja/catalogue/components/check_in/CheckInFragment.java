/*
 * Check-in screen built on AbstractCheckInFragment, so it builds its UI only when a CheckInStore
 * came from the arguments or saved state. onActivityCreated wires a CheckInAdapter and a
 * StoreListView, calling setup with the store number on first creation and reusing both when the
 * view is recreated. It also attaches the list's scroll and refresh listeners, a footer spacer and
 * a check-out button that leaves the screen after confirmation. StoreRefresher puts the store name
 * into the title and subject. onPause and onResume switch off summary requests and refresh the
 * favourite state.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaAdapter;
import com.dorritor.ja.catalogue.databinding.CheckInBinding;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.ui.navigation.NavigationState;

public class CheckInFragment extends AbstractCheckInFragment {
    private CheckInAdapter adapter;
    private CheckInBinding binding;
    private BaseBindingResources resources;
    @InstanceState
    private StoreListView storeListView;

    /**
     * The footer matches the cart floating action button's real height and is added as not
     * selectable.
     */
    private void addFooterSpace() {
        Space footerSpace = new Space(getContext());
        int floatingActionButtonHeight = (int) getResources().getDimension(R.dimen.cart_floating_action_button_real_height);
        footerSpace.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, floatingActionButtonHeight));
        binding.listView.addFooterView(footerSpace, null, false);
    }

    @Override
    public int getMenuResId() {
        return 3;
    }

    @Nullable
    @Override
    public String getTitle() {
        return new BaseBindingResources().search_store;
    }

    @NonNull
    @Override
    public String getScreenName() {
        // Without a store the name is empty; store 123 gives "/stores/123/".
        if (checkInStore == null) {
            return "";
        }
        return "/stores/{store_no}/".replace("{store_no}", checkInStore.getStoreNo());
    }

    /**
     * Passed to storeListView.setup as a callback on first creation, and called directly through
     * refresh when an existing StoreListView is reused.
     */
    private class StoreRefresher implements Runnable {
        private void refresh() {
            String storeName = storeListView.getStoreName();

            getController().setTitle(storeName, NavigationState.TitleStatus.DEMANDED);
            String checkInName = String.format(resources.store_checkin_successful_subject, storeName);
            binding.setSubject(checkInName);
        }

        @Override
        public void run() {
            refresh();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        // Without a store nothing below is built, which is why onPause and onResume check
        // storeListView for null.
        if (checkInStore == null) {
            return;
        }
        // The adapter outlives view recreation, and only its transition manager is swapped to the
        // current presenter.
        if (adapter == null) {
            adapter = new CheckInAdapter(getPresenter());
        } else {
            adapter.setTransitionManager(getPresenter());
        }

        // setup the store list view
        if (storeListView == null) {
            storeListView = new StoreListView();
            storeListView.setAdapter(adapter);
            storeListView.setTransitionManager(getPresenter());
            storeListView.setup(checkInStore.getStoreNo(), new StoreRefresher());
        } else {
            storeListView.setAdapter(adapter);
            storeListView.setTransitionManager(getPresenter());
            // Applies the saved scroll position to the new list view, and the title is refreshed
            // at once because setup is not repeated.
            storeListView.setSelectionFromTop(binding.listView);
            new StoreRefresher().refresh();
        }

        binding.listView.setAdapter(adapter);
        binding.checkOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.openDialog(
                    getPresenter(),
                    resources.store_checkout_confirm,
                    resources.message_ok,
                    resources.message_cancel,
                    new DialogHelper.DismissListener() {
                        @Override
                        public void onDismiss(int result) {
                            // Result 1 is handled as confirmation. A pushed screen goes back and a
                            // modal CheckInActivity is finished; any other host stays put. The
                            // base class checks out in onDestroy.
                            if (result == 1) {
                                if (isTransitionPushed()) {
                                    getPresenter().goBack();
                                } else {
                                    Activity activity = getActivity();
                                    if (activity instanceof CheckInActivity) {
                                        activity.finish();
                                    }
                                }

                            }
                        }
                    }
                );
            }
        });
        storeListView.setOnScrollListener(binding.listView);
        storeListView.setOnRefreshListener(binding.refreshLayout);
        addFooterSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_check_in, container, false);
        resources = new BaseBindingResources();

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the include-area adapter's resources; each null check covers a fragment whose
        // view was never created.
        if (binding != null) {
            if (binding.listView != null) {
                if (binding.listView.getAdapter() instanceof IncludeAreaAdapter) {
                    ((IncludeAreaAdapter) binding.listView.getAdapter()).release();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without a store (see onActivityCreated) there is no store list view.
        if (storeListView != null) {
            storeListView.setSummaryRequested(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the favourite state on each resume, and only when a store list view exists.
        if (storeListView != null) {
            storeListView.getFavoriteStore();
        }
    }
}
