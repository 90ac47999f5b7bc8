/*
 * Shows the message list page. The fragment owns the view binding and the adapter, while a
 * MessageListLoader holds the list state and survives recreation through its @InstanceState field.
 * On first creation a new loader is built and a read is started; on restore, the loader's
 * transient listener and adapter are attached again and its saved scroll position is applied. A
 * local broadcast with the reload action triggers a refresh, and the loader reports the newest
 * delivery time back so the fragment can decide whether the message badge is cleared. onCreateView
 * must run before onActivityCreated, because the loader is wired to binding and listAdapter.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;
import com.dorritor.ja.catalogue.databinding.FragmentMessageContainerBinding;
import com.dorritor.catalogue.presentation.TransitionManager;

public class MessageFragment extends PageFragment implements NavigationController.TabChangeListener {
  private FragmentMessageContainerBinding binding;
  /**
   * Set only when the loader was restored; onStart consumes it once to send the tap tracking for a
   * restored current page.
   */
  private boolean pendingReload;
  @InstanceState
  private MessageListLoader messageList;
  private MessageListAdapter listAdapter;
  /**
   * Acts only when both the swipe layout and the loader exist; the refresh clears the list and
   * reloads from the network.
   */
  private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (binding.swipeRefreshLayout != null && messageList != null) {
        messageList.refresh(binding.swipeRefreshLayout);
      }
    }
  };

  @NonNull
  @Override
  public String getScreenName() {
    return "message";
  }

  @Override
  public Bundle getExtras() {
    Bundle args = new Bundle();
    args.putString(Constants.screenNameKey, Constants.appPath + Constants.messagePath);
    args.putString(Constants.pageGroupKey, Constants.homeName);
    return args;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A restored loader already holds its rows and page cursor, so no read starts here;
    // pendingReload defers the tracking to onStart.
    if (messageList != null) {
      messageList.setOnDetectLastDeliveryTimeListener(new MessageListLoader.OnLastDeliveryTimeListener() {
        @Override
        public void onLastDeliveryTimeDetected(long timestamp) {
          onLastDeliveryTime(timestamp);
        }
      });
      messageList.setAdapter(listAdapter);
      messageList.setSelectionFromTop(binding.listView);
      pendingReload = true;
    } else {
      messageList = new MessageListLoader();
      messageList.setOnDetectLastDeliveryTimeListener(new MessageListLoader.OnLastDeliveryTimeListener() {
        @Override
        public void onLastDeliveryTimeDetected(long timestamp) {
          onLastDeliveryTime(timestamp);
        }
      });
      messageList.setAdapter(listAdapter);
      // 1: fetch first page, 3: fetch first page from cache, then from network
      messageList.readMessageList(isSelectedTab() ? 1 : 3);
    }

    // These listeners are bound on both paths because onCreateView builds a new list view every
    // time.
    messageList.setOnScrollListener(binding.listView);
    messageList.setOnItemClickListener(binding.listView, getNavigator());
    messageList.setOnRefreshListener(binding.swipeRefreshLayout);
  }

  /**
   * Runs when a first page arrives. isCurrentPage compares the navigator's page for the current
   * tab with the "position" argument, which defaults to -1. The loader keeps the badge only when
   * the tab is selected but another page is showing.
   */
  private void onLastDeliveryTime(long deliveryTime) {
    if (getActivity() == null || messageList == null) {
      return;
    }
    boolean isSelectedTab = isSelectedTab();
    boolean isCurrentPage = false;
    if (isSelectedTab) {
      TransitionManager navigator = getNavigator();
      isCurrentPage = navigator.getPageIndexForTab(navigator.getCurrentTabIndex()) == getArguments().getInt("position", -1);
    }
    messageList.hideBadgeIfDeliveryTimeIsNewer(isSelectedTab, isCurrentPage, deliveryTime);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IntentFilter filter = new IntentFilter();
    filter.addAction("action_transition_with_reload_message");
    // Registered in onCreate and unregistered in onDestroy, so the receiver stays active for the
    // whole fragment lifetime, not only while the view exists.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, filter);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_container, container, false);
    // A new adapter is made for each view; a restored loader receives it in onActivityCreated.
    listAdapter = new MessageListAdapter(getContext(), getNavigator());
    listAdapter.loadData();
    binding.listView.setAdapter(listAdapter);
    return binding.getRoot();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
    if (listAdapter != null) {
      listAdapter.release();
    }
    if (messageList != null) {
      // Dropping the listener stops a late response from calling back into this destroyed
      // fragment.
      messageList.setOnDetectLastDeliveryTimeListener(null);
    }
  }

  @Override
  public void onPageSelected(@NonNull Bundle args) {
    super.onPageSelected(args);
    messageList.onPageSelected();

    new GoogleAnalyticsTracker(this).trackTap("/oshirase/", "/story/", true);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (isSelectedTab()) {
      TransitionManager navigator = getNavigator();
      BaseActivity activity = (BaseActivity) getActivity();
      // On return, page selection is re-run only for the visible page of the selected tab. It is
      // skipped while a read is running or while the activity is force reloading.
      if (activity != null && !activity.isForceReloaded() && !messageList.isBusy()) {
        if (navigator.getPageIndexForTab(navigator.getCurrentTabIndex()) == getArguments().getInt(
            "position", -1)) {
          messageList.onPageSelected();
        }
      }
    }
  }

  @Nullable
  @Override
  public String getTitle() {
    BaseBindingResources resources = new BaseBindingResources();
    return resources.nav_message;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (pendingReload) {
      pendingReload = false;
      TransitionManager navigator = getNavigator();
      if (navigator.getPageIndexForTab(navigator.getCurrentTabIndex()) == getArguments().getInt("position",
          -1)) {
        new GoogleAnalyticsTracker(this).trackTap("/oshirase/", "/story/", true);
      }
    }
  }
}
