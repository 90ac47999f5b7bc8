/*
 * Hosts the coupon screen as a pager page with two TabHost segments, LEFT and RIGHT, mapped to
 * coupon types through CouponViewModel.CouponSegment. couponController holds the coupon lists, one
 * tabs controller shared by both segments, and a confirmation dialog handler. The fragment wires
 * their listeners in onCreateView and shows the dialog only while a type 1 segment is visible.
 * While the dialog's view exists, a bottom margin keeps room for it. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reacts to page changes, to the details and
 * barcode screens closing, and to scheme transitions. pendingCheck, pendingResult and
 * savedCouponIds carry state across reloads, and onLoaded applies them through
 * applyPendingSelection.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.CommonConst;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.databinding.CouponHostBinding;
import com.dorritor.ja.catalogue.databinding.CouponTabBinding;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.dialogs.AlertDialogFragment;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageFragment;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;
import com.dorritor.ja.catalogue.models.schemes.CouponSchemeHandler;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class CouponFragment extends PageFragment implements NavigationController.TabChangeListener,
    TabHost.TabContentFactory, TabHost.OnTabChangeListener, CouponViewModel.OnSegmentSelectedListener, CouponViewModel.OnTabsOpenListener,
    FragmentManager.OnBackStackChangedListener
{
  /**
   * ブロードキャスト受信用レシーバー
   */
  private class CouponReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The actions handled here are the same ones added to the filter in onCreate.
      if ("page_selected".equals(intent.getAction())) {
        onPageSelected(intent);
      } else if ("coupon_details_closed".equals(intent.getAction())) {
        onDetailsClosed(intent);
      } else if ("coupon_barcode_closed".equals(intent.getAction())) {
        onBarcodeClosed(intent);
      } else if ("ACTION_TRANSITION_WITH_SCHEME".equals(intent.getAction())) {
        onTransitionWithScheme(intent);
      }
    }

    private void onPageSelected(Intent intent)
    {
      Bundle args = getArguments();
      // A broadcast for a different page position means this page was left. A missing extra reads
      // as -1.
      if (args.getInt("position") != intent.getIntExtra("position", -1)) {
        Bundle extras = intent.getExtras();
        onPageDeselected(extras == null ? new Bundle() : extras);
      }
    }

    private void onDetailsClosed(Intent intent)
    {
      // A null result means the details screen closed without a choice. A reload is still flagged
      // and the saved selection is reapplied.
      Bundle bundle = intent.getBundleExtra("result");
      if (bundle != null) {
        pendingResult = new CouponFragment.PendingResult(
            bundle.getString("member_coupon_id"),
            bundle.getInt("coupon_type"));
      }
      needsReload = true;
      applyPendingSelection();
    }

    private void onBarcodeClosed(Intent intent)
    {
      // This only acts while the coupon list is not showing. It arms pendingCheck so
      // refreshIfNeeded may reload.
      if (!isShowingCoupons()) {
        pendingCheck = true;
        refreshIfNeeded();
      }
    }

    private void onTransitionWithScheme(Intent intent)
    {
      Uri uri = intent.getParcelableExtra("ARG_TRANSITION_URI");
      if (uri == null) {
        return;
      }

      CouponViewModel.CouponSegment segment = null;
      // For example, a query of type=ec selects the segment for type 2 and type=store the segment
      // for type 1. Any other value, or none, leaves the tab unchanged.
      String type = uri.getQueryParameter("type");
      if ("ec".equals(type)) {
        segment = CouponViewModel.CouponSegment.byCouponType(2);
      } else if ("store".equals(type)) {
        segment = CouponViewModel.CouponSegment.byCouponType(1);
      }

      if (segment == null) {
        return;
      }

      // The tab is switched only while resumed and only if it differs from the current one.
      if (tabHost.getCurrentTab() != segment.segmentIndex && isResumed()) {
        tabHost.setCurrentTab(segment.segmentIndex);
      }
    }

  }

  /**
   * クーポン詳細画面が閉じられた際の結果を一時的に保持します。
   */
  private static class PendingResult
  {
    /**
     * These are the id and type returned by the details screen, applied once in
     * applyPendingSelection.
     */
    final String memberCouponId;
    final int couponType;

    public PendingResult(String memberCouponId, int couponType)
    {
      this.memberCouponId = memberCouponId;
      this.couponType = couponType;
    }
  }

  // タブのタグごとのタブ内容
  private final Map<String, CouponTabBinding> tabContents = new HashMap<>();

  private final CouponReceiver receiver = new CouponReceiver();

  /**
   * This stays true until onCreateView finishes and is set again in onDestroyView. While it is
   * true, addConfirmationMargin does nothing.
   */
  private boolean viewDetached = true;

  /**
   * This is set when the coupon page becomes visible and cleared in onPageDeselected.
   * refreshIfNeeded reloads only while it is set.
   */
  private boolean pendingCheck;

  /**
   * onTabsOpen sets this and applyPendingSelection clears it. While it is set, refreshIfNeeded
   * will not reload.
   */
  private boolean confirmationPending = false;

  // 詳細画面から返された選択結果
  private PendingResult pendingResult;

  @InstanceState
  private final CouponViewModel couponController = new CouponViewModel();

  // TAB レイアウト
  private CouponHostBinding binding;
  private TabHost tabHost;
  /**
   * Holds the tab index and the page index of the coupon screen. Both are -1 until onCreateView
   * looks them up.
   */
  private Pair<Integer, Integer> couponTabPosition = Pair.create(-1, -1);

  // 選択中クーポンIDの控え
  private List<String> savedCouponIds;

  private boolean needsReload;

  // 連打対策
  private boolean switching;

  public CouponFragment()
  {
  }

  private void refreshIfNeeded()
  {
    // Nothing reloads until the controller reports its first load as done. That first load is
    // started from onCreateView.
    if (!couponController.isLoaded()) {
      return;
    }
    if (pendingCheck && !isConfirmationPending()) {
      couponController.reload(getContext());
    }
  }

  // 詳細画面から返された選択結果、もしくは控えておいた選択状態を反映
  private void applyPendingSelection()
  {
    // Cleared first so a later refreshIfNeeded is allowed to reload again.
    confirmationPending = false;

    if (pendingResult != null) {
      PendingResult pendingResultReference = pendingResult;
      // The field is cleared before use, so a returned result is applied at most once.
      pendingResult = null;
      // 対象となるセグメントを開き直す
      CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.byCouponType(pendingResultReference.couponType);
      // switchSegment changes the tab after a delay, while the coupon's selected flag is set on
      // the model right away.
      switchSegment(segment.segmentIndex);
      CouponEligibility coupon = null;
      if (pendingResultReference.couponType == 1) {
        // 指定された会員クーポンをチェック状態に
        coupon = couponController.findStoreItem(pendingResultReference.memberCouponId);
      } else if (pendingResultReference.couponType == 2) {
        coupon = couponController.findEcItem(pendingResultReference.memberCouponId);
      }
      if (coupon != null) {
        coupon.setSelected(true);
      }
    } else if (savedCouponIds != null) {
      // The saved ids are restored only when the details screen returned no coupon.
      couponController.restoreSelection(savedCouponIds);
    }

    // The confirmation dialog returns only while a coupon check is pending and the current segment
    // is type 1.
    if (pendingCheck) {
      CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.bySegmentIndex(tabHost.getCurrentTab());
      if (segment.couponType == 1) {
        CouponViewModel.CouponDialogHandler handler = couponController.getDialogHandler();
        if (handler != null) {
          handler.show();
        }
      }
    }
  }

  @NonNull
  private CouponViewModel.CouponSegment getInitialSegment()
  {
    CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.LEFT;

    Bundle bundle = getArguments();
    if (bundle == null) {
      return segment;
    }

    // An explicit argument wins. Otherwise the type is taken from CouponSchemeHandler. With
    // neither, or with a value other than "ec" or "store", the segment is LEFT.
    String type = bundle.getString("scheme:type");
    if (type == null) {
      type = CouponSchemeHandler.popLastTypeParameterValue();
      if (type == null) {
        return segment;
      }
    }

    if ("ec".equals(type)) {
      segment = CouponViewModel.CouponSegment.byCouponType(2);
    } else if ("store".equals(type)) {
      segment = CouponViewModel.CouponSegment.byCouponType(1);
    }
    return segment;
  }

  /**
   * 現在のタブの位置がクーポン画面のタブ位置に一致するか否かを調べます。
   */
  private boolean isCurrentTabSelected()
  {
    // At root level (current tab index -1) the coupon page always counts as selected. Otherwise
    // the page index for the coupon tab must match couponTabPosition.second.
    return isAtRootLevel()
        || getPresenter().getPageIndexForTab(couponTabPosition.first) == couponTabPosition.second;
  }

  private boolean isAtRootLevel()
  {
    return getPresenter().getCurrentTabIndex() == -1;
  }

  private boolean isTopFragmentCoupon()
  {
    // The last fragment in the tab's fragment manager counts as the top one. It must be a
    // RequiredLinkageFragment, and the current tab must be either the root level or the coupon
    // tab.
    List<Fragment> fragmentManagerList = getPresenter().getTabFragmentManagerOrDefault().getFragments();
    Fragment currentFragment = fragmentManagerList.get(fragmentManagerList.size() - 1);
    return currentFragment instanceof RequiredLinkageFragment
        && (isAtRootLevel() || getPresenter().getCurrentTabIndex() == couponTabPosition.first);
  }

  private boolean isShowingCoupons()
  {
    return isTopFragmentCoupon()
        && isCurrentTabSelected();
  }

  private boolean isConfirmationPending()
  {
    return confirmationPending;
  }

  private void addConfirmationMargin()
  {
    // Before the view exists there is no tabHost layout to adjust.
    if (viewDetached) return;
    float height = getResources().getDimension(R.dimen.coupon_space_for_confirmation_dialog);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabHost.getTabContentView().getLayoutParams();
    layoutParams.bottomMargin = (int) height;
    tabHost.getTabContentView().setLayoutParams(layoutParams);
    tabHost.getTabContentView().invalidate();
  }

  @Override
  public void onTabsOpen()
  {
    // This is called through the tabs controller, which gets this listener in createTabContent.
    confirmationPending = true;
  }

  @Override
  public void onPageSelected(@NonNull Bundle args)
  {
    super.onPageSelected(args);

    // The tap is tracked on every selection, even when the coupon list is not the visible page.
    new GoogleAnalyticsTracker(this).trackTap("/membership/coupon/", "/membership/", true);

    if (!isShowingCoupons()) {
      return;
    }

    // Reloads if allowed, then brings back the dialog when the visible segment is type 1.
    pendingCheck = true;
    refreshIfNeeded();

    CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.bySegmentIndex(tabHost.getCurrentTab());
    if (segment.couponType == 1) {
      CouponViewModel.CouponDialogHandler handler = couponController.getDialogHandler();
      if (handler != null) {
        handler.show();
      }
    }
  }

  private void removeConfirmationMargin()
  {
    // Undoes addConfirmationMargin when the dialog's view is destroyed.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabHost.getTabContentView().getLayoutParams();
    layoutParams.bottomMargin = 0;
    tabHost.getTabContentView().setLayoutParams(layoutParams);
    tabHost.getTabContentView().invalidate();
  }

  @Override
  public View createTabContent(String tag)
  {
    CouponViewModel.CouponSegment segment;
    // The tags are the segment names given in onCreateView. Any tag other than RIGHT builds the
    // LEFT content.
    if (CouponViewModel.CouponSegment.RIGHT.name().equals(tag)) {
      segment = CouponViewModel.CouponSegment.RIGHT;
    } else {
      segment = CouponViewModel.CouponSegment.LEFT;
    }
    LayoutInflater inflater = LayoutInflater.from(getContext());

    // The view is not attached here because TabHost adds the returned root itself.
    final CouponTabBinding b = CouponTabBinding.inflate(inflater, tabHost, false);
    b.setSegmentIndex(segment.segmentIndex);

    // タブ内容を初期化
    final TransitionManager presenter = getPresenter();
    CouponViewModel.CouponTabsController couponTabsController = couponController.getTabsController();
    // Both segments share one tabs controller, which is created when the first tab content is
    // built.
    if (couponTabsController == null) {
      couponTabsController = couponController.createTabsController(this);
    }
    couponTabsController.bindSegment(b.couponHeader, segment.couponType);
    couponTabsController.attachAdapter(b.couponList, segment.couponType);
    couponTabsController.setSegmentListener(this);
    couponTabsController.setTabsOpenListener(this);
    couponController.bindSwipeRefresh(b.bottomArea, presenter, getContext());

    // The content is stored under the segment name, which equals the tab tag, so onTabChanged and
    // switchSegment can find it.
    tabContents.put(segment.name(), b);

    return b.getRoot();
  }

  @Override
  public void switchSegment(final int segmentIndex)
  {
    // すでに表示中の場合は処理しない
    if (segmentIndex == tabHost.getCurrentTab()) {
      switching = false;
      return;
    }

    // 現在切り替え中の場合は処理しない
    if (switching) {
      return;
    }
    switching = true;

    final CouponTabBinding old = tabContents.get(tabHost.getCurrentTabTag());
    if (old != null) {
      final AnimatorSet outAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
          R.animator.fade_out);
      outAnimation.setTarget(old.couponList);
      outAnimation.start();
    }

    // The delay is half the platform's short animation time. If that is 200 ms, the tab changes
    // after 100 ms, while the old list fades out.
    final int delay = (int) (0.5 * getResources().getInteger(android.R.integer.config_shortAnimTime));
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        // setCurrentTab makes TabHost call onTabChanged, which fades in the new list.
        tabHost.setCurrentTab(segmentIndex);
        switching = false;
      }
    };
    handler.postDelayed(r, delay);
  }

  @Override
  public void onBackStackChanged()
  {
    // Returning to this fragment through the back stack redraws both lists.
    couponController.getTabsController().refreshAdapters();
    // The confirmation dialog comes back only over the coupon screen's store (type 1) segment.
    if (couponController.getDialogHandler() != null && isShowingCoupons()
        && CouponViewModel.CouponSegment.bySegmentIndex(tabHost.getCurrentTab()).couponType == 1) {
      couponController.getDialogHandler().show();
    }
    // クーポン画面を表示中の場合のみ
    if (isShowingCoupons()) {
      refreshIfNeeded();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    IntentFilter filter = new IntentFilter();
    // page_selected is only relevant when this fragment sits in a pager.
    if (isPagerChild()) {
      filter.addAction("page_selected");
    }
    filter.addAction("coupon_details_closed");
    filter.addAction("coupon_barcode_closed");
    filter.addAction("ACTION_TRANSITION_WITH_SCHEME");
    // The receiver stays registered from onCreate until onDestroy, so broadcasts also arrive while
    // the view is destroyed.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
  }

  /**
   * タブの設定を行います。
   */
  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    // The binding is kept in a field, so a recreated view reuses the same layout and tabs.
    if (binding == null) {
      binding = DataBindingUtil.inflate(inflater, R.layout.fragment_coupon_host, container, false);
    }

    tabHost = binding.tabHost;
    // A TabHost used outside a TabActivity needs setup() before tabs can be added.
    tabHost.setup();

    // A kept binding already holds both tabs and their contents.
    if (tabHost.getTabWidget().getTabCount() == 0) {
      TabHost.TabSpec spec = tabHost.newTabSpec(CouponViewModel.CouponSegment.LEFT.name());
      spec.setIndicator(CouponViewModel.CouponSegment.LEFT.name());
      // This fragment is the content factory, so TabHost calls createTabContent with each tag.
      spec.setContent(this);
      tabHost.addTab(spec);

      spec = tabHost.newTabSpec(CouponViewModel.CouponSegment.RIGHT.name());
      spec.setIndicator(CouponViewModel.CouponSegment.RIGHT.name());
      spec.setContent(this);
      tabHost.addTab(spec);
    }

    tabHost.setOnTabChangedListener(this);

    Uri uri = Uri.parse("exampleapp://coupons");
    // couponTabPosition holds the tab and page position of the coupon screen, taken from the host of
    // the fixed coupons URI.
    couponTabPosition = TransitionManager.findTabPosition(uri.getHost());

    // On reset, the saved ids are dropped so an old selection is not restored onto new data.
    couponController.setResetListener(new CouponViewModel.OnCouponsResetListener()
    {
      @Override
      public void onReset()
      {
        savedCouponIds = null;
        couponController.getTabsController().refreshAdapters();
        if (couponController.getDialogHandler() != null) {
          couponController.getDialogHandler().reset();
        }
      }
    });

    couponController.setLoadedListener(new CouponViewModel.OnCouponsLoadedListener()
    {
      @Override
      public void onLoaded(boolean success, List<String> savedIds)
      {
        // The ids reported by the load are kept and then applied as the restored selection.
        savedCouponIds = savedIds;
        // 復帰時選択状態反映
        try {
          applyPendingSelection();
        } catch (NoSuchElementException ignored) {
        }
      }
    });

    // Only the first view creation starts a load. Later ones reuse the loaded data.
    if (!couponController.isLoaded()) {
      couponController.reload(getContext());
    }
    // A new dialog handler is created each time the view is created, and the margin is tied to its
    // view state.
    couponController.createDialogHandler(this);
    couponController.getDialogHandler().setViewStateListener(new AlertDialogFragment.ViewStateListener()
    {
      @Override
      public void onViewStateChanged(ViewState state)
      {
        switch (state) {
          case ViewCreated:
            // DialogFragment が表示されるスペースを残す
            addConfirmationMargin();
            break;
          case ViewDestroyed:
            removeConfirmationMargin();
            break;
        }
      }
    });

    // A segment stored in the controller (negative means none) wins over the arguments, so a
    // recreated view keeps the tab the user chose.
    int currentTab = couponController.getSelectedSegment();
    if (currentTab < 0) {
      currentTab = getInitialSegment().segmentIndex;
      CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.bySegmentIndex(currentTab);
      couponController.selectSegment(segment.name());
    }

    // Any index other than RIGHT's shows LEFT.
    if (currentTab == CouponViewModel.CouponSegment.RIGHT.segmentIndex) {
      tabHost.setCurrentTab(CouponViewModel.CouponSegment.RIGHT.segmentIndex);
    } else {
      tabHost.setCurrentTab(CouponViewModel.CouponSegment.LEFT.segmentIndex);
    }

    // From here on, addConfirmationMargin may change the layout.
    viewDetached = false;

    return binding.getRoot();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // The controller's handlers are released before the receiver is unregistered.
    couponController.releaseDialogHandler();
    couponController.releaseTabsController();

    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
  }

  @Override
  public void onDestroyView()
  {
    // The current selection is saved only if no saved ids already exist, so an earlier saved set
    // is not overwritten.
    if (savedCouponIds == null) {
      savedCouponIds = couponController.getSelectedMemberCouponIds();
    }
    couponController.getDialogHandler().dismiss();
    viewDetached = true;
    super.onDestroyView();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Paired with addBackStackListener in onResume, so back-stack changes are handled only while
    // resumed.
    getPresenter().removeBackStackListener(this);
  }

  public void onPageDeselected(@NonNull Bundle args)
  {
    // Leaving the page cancels the pending check and hides the dialog.
    pendingCheck = false;
    CouponViewModel.CouponDialogHandler handler = couponController.getDialogHandler();
    if (handler != null) {
      handler.dismiss();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    getPresenter().addBackStackListener(this);
    if (isTopFragmentCoupon()) {
      // A check is armed only when the coupon tab is the selected one.
      pendingCheck = isCurrentTabSelected();
      refreshIfNeeded();
    }
  }

  @Override
  public void onTabChanged(String tabId)
  {
    final CouponTabBinding target = tabContents.get(tabId);
    if (target == null) {
      return;
    }

    final AnimatorSet inAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.fade_in);
    inAnimation.setTarget(target.couponList);
    inAnimation.start();

    // Each segment opens scrolled to the top.
    target.couponList.setSelection(0);

    CouponViewModel.CouponSegment segment = CouponViewModel.CouponSegment.valueOf(tabId);
    if (segment.couponType == 1) {
      // Entering a type 1 segment restores the ids saved when it was left. Leaving for the other
      // segment saves the current selection and hides the dialog.
      if (savedCouponIds != null) {
        couponController.restoreSelection(savedCouponIds);
        savedCouponIds = null;
      }
      couponController.getDialogHandler().show();
    } else {
      savedCouponIds = couponController.getSelectedMemberCouponIds();
      couponController.getDialogHandler().dismiss();
    }

    // The tab is recorded in the controller so onCreateView can reselect it later.
    couponController.selectSegment(tabId);
  }

  @Override
  public Bundle getSegmentArguments()
  {
    final Bundle bundle = new Bundle();
    // These arguments give the segment its link requirement and its action bar settings.
    bundle.putString(CommonConst.ARG_REQUIRES_LINK, CommonConst.ARG_LINK + CommonConst.ARG_USE_COUPON_VALUE);
    bundle.putString(CommonConst.ARG_NEW_ACTIONBAR, CommonConst.ARG_NEW_ACTIONBAR_VALUE);
    return bundle;
  }

  @Override
  @Nullable
  public String getTitle()
  {
    // A new BaseBindingResources is made on each call, so the title does not depend on the view
    // existing.
    return new BaseBindingResources().nav_coupon;
  }

  @NonNull
  @Override
  public String getScreenName()
  {
    return "coupons";
  }

  @Override
  public int getMenuResId()
  {
    return 3;
  }
}
