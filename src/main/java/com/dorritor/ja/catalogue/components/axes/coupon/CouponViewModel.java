/*
 * Keeps the coupon list fetched from the API, splits it into store and EC item lists, and tracks
 * which store coupons the user has selected; it can be parcelled, so the detail and barcode
 * screens receive the same data. A load runs reloadWith, which may first post the welcome request
 * and then calls fetchCoupons. fetchCoupons stores the response, rebuilds both lists in place and
 * hands the earlier selection to the loaded listener. The inner tabs controller, dialog handler
 * and cards binder read and change the outer lists directly, so all three share one state. Create
 * the tabs controller before loading so its adapters refresh after a rebuild, and release
 * controllers to silence their listeners.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.BrightnessController;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.databinding.CouponCardBinding;
import com.dorritor.ja.catalogue.databinding.CouponSegmentBinding;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.dialogs.AlertDialogFragment;
import com.dorritor.ja.catalogue.dialogs.ToastHelper;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.dorritor.ja.catalogue.models.api.coupon.CouponModel;
import com.dorritor.ja.catalogue.models.api.coupon.UseStatus;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppApiStatus;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.CouponBarcodeSchemeHandler;
import com.dorritor.ja.catalogue.models.schemes.CouponDetailsSchemeHandler;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared data model for all types of coupons.
 * It provides abstraction layers for interacting with API as well as for data state preservation:
 * - `CouponCardsBinder` for showing/hiding coupon cards for coupons that have been selected,
 * - `CouponTabsController` for working with coupons data in the coupon lists,
 * - `CouponDialogHandler` for managing a `Use selected coupons` dialog.
 */
public class CouponViewModel implements Parcelable {


    // Properties

    private final CouponItemList storeItems;
    /**
     * Holds coupons whose type flags carry bit 2. Together with storeItems it is cleared and
     * refilled in place by rebuildItems, never reassigned, so adapters built over either list keep
     * seeing current data. An item flagged with both bits sits in both lists.
     */
    private final CouponItemList ecItems;
    /**
     * Last successful API response. It is the only coupon data written to a Parcel; the item lists
     * are always derived from it, never parcelled themselves.
     */
    private CouponList couponList;
    /**
     * Index of the chosen tab as defined by CouponSegment; -1 means no tab chosen yet, and the
     * value is carried through parcelling.
     */
    private int selectedSegment;
    private CouponTabsController tabsController;
    private CouponCardsBinder cardsBinder;
    private CouponDialogHandler dialogHandler;
    private OnCouponsResetListener resetListener;
    private OnCouponsLoadedListener loadedListener;
    private BaseBindingResources resources;
    /**
     * Set by rebuildItems and cleared at the start of reloadWith; refresh does nothing beyond
     * closing the dialog while it is false, so a swipe during a load starts no second load.
     */
    private boolean loaded;

    /**
     * Starts with empty lists and no segment; the lists stay empty until a fetch succeeds.
     */
    public CouponViewModel() {
        storeItems = new CouponItemList();
        ecItems = new CouponItemList();
        selectedSegment = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: serialized coupon list, count
     * of selected ids, the id array, then the segment index. Changing one side alone misreads the
     * parcel.
     */
    protected CouponViewModel(Parcel in) {
        storeItems = new CouponItemList();
        ecItems = new CouponItemList();
        selectedSegment = -1;
        couponList = (CouponList) in.readSerializable();
        // Items must be rebuilt before the selection is replayed, since ids are matched against
        // the fresh store items; with no coupon list the store list stays empty and every id is
        // skipped.
        rebuildItems();

        int count = in.readInt();
        String items[] = new String[count];
        in.readStringArray(items);
        for (int i = 0; i < count; i++) {
            // Only store items are re-selected here, and ids with no matching item are dropped.
            CouponItem item = storeItems.findByMemberCouponId(items[i]);
            if (item == null) continue;
            item.setSelected(true);
        }
        selectedSegment = in.readInt();
    }

    /**
     * Re-applies a selection after a reload replaced the items, typically with the previousIds
     * passed to OnCouponsLoadedListener. Matching is by member coupon id over store items only,
     * and a repeated id has no extra effect.
     */
    public void restoreSelection(@NonNull List<String> memberCouponIds) {
        for (CouponItem item : storeItems) {
            if (
                    memberCouponIds.contains(item.getMemberCouponId()) &&
                            !item.isUsed()
                    ) {
                // Used coupons shouldn't be restored
                item.setSelected(true);
            }
        }
    }

    public void setResetListener(OnCouponsResetListener listener) {
        resetListener = listener;
    }

    public void setLoadedListener(OnCouponsLoadedListener listener) {
        loadedListener = listener;
    }

    /**
     * The spinner is hidden right after refresh returns, before the asynchronous reload has
     * finished.
     */
    public void bindSwipeRefresh(final SwipeRefreshLayout refreshLayout, TransitionManager transitionManager, final Context context) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(context);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Enum valueOf accepts only the exact constant names LEFT and RIGHT and throws
     * IllegalArgumentException for any other name; for example "RIGHT" stores index 1.
     */
    public void selectSegment(String segmentName) {
        CouponSegment seg = CouponSegment.valueOf(segmentName);
        selectedSegment = seg.segmentIndex;
    }

    /**
     * The new handler becomes the current one, so refresh, releaseDialogHandler and item clicks
     * reach it.
     */
    public CouponDialogHandler createDialogHandler(BaseFragment fragment) {
        return dialogHandler = new CouponDialogHandler(fragment);
    }

    /**
     * Stored so getCardsBinder returns it; the items list is used as given, not taken from
     * storeItems or ecItems.
     */
    public CouponCardsBinder createCardsBinder(BaseFragment fragment, List<CouponItem> items, ViewGroup container, int couponType) {
        return cardsBinder = new CouponCardsBinder(fragment, items, container, couponType);
    }

    /**
     * Kept as the current controller; rebuildItems notifies its adapters after every load, so it
     * should exist before loading for lists to update.
     */
    public CouponTabsController createTabsController(BaseFragment fragment) {
        return tabsController = new CouponTabsController(fragment);
    }

    /**
     * Only store coupons (type 1) can be blocked, and unknown or already selected items never are.
     * An unselected used coupon is blocked whenever any coupon is selected; otherwise blocking is
     * simply the inverse of isSelectionAllowed.
     */
    public boolean isCouponBlocked(int couponType, String memberCouponId) {
        if (couponType != 1) return false;
        CouponItem item = storeItems.findByMemberCouponId(memberCouponId);
        if (item == null || item.isSelected()) return false;

        CouponItem selected = storeItems.findFirstSelected();
        if (selected != null && item.isUsed()) return true;

        return !isSelectionAllowed(couponType, memberCouponId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rules are checked in order and the first match decides; any type other than 1 is refused.
     * Example with a combinable coupon of max count 2 while a combinable coupon is selected: one
     * same-type match gives 1 <= 1 and allows it, two matches give 2 <= 1 and refuse it. A max
     * count of 0 or below means no limit.
     */
    public boolean isSelectionAllowed(int couponType, String memberCouponId) {
        if (couponType != 1) return false;

        CouponItem item = storeItems.findByMemberCouponId(memberCouponId);
        if (item == null) return false;

        List<CouponItem> selected = storeItems.getSelected();
        // All coupons are selectable if no items currently selected
        if (selected.isEmpty()) return true;
        // If selected coupons are not combinable then new selection isn't allowed
        if (!selected.get(0).isCombinable()) return false;
        // New selection is not allowed if new coupon is not combinable
        if (!item.isCombinable()) return false;
        // New selection is allowed if there is no limit for new coupon
        if (item.getMaxCount() < 1) return true;

        // The count found here is compared against the candidate item's own limit, not against the
        // limits of the coupons already selected.
        List<CouponItem> sameTypeItems = storeItems.findSameTypeItems(item, true);
        // If there is no same type selected, then new selection is allowed
        if (sameTypeItems.isEmpty()) return true;

        // New selection is allowed only if there is one free spot
        return sameTypeItems.size() <= item.getMaxCount() - 1;
    }

    /**
     * Clears the flag on store items only; EC items keep theirs.
     */
    public void clearSelection() {
        for (CouponItem item : storeItems) {
            item.setSelected(false);
        }
    }

    /**
     * dismiss must run before deactivate, because dismiss does nothing once the handler is
     * inactive; afterwards getDialogHandler returns null.
     */
    public void releaseDialogHandler() {
        if (dialogHandler == null) return;
        dialogHandler.dismiss();
        dialogHandler.deactivate();
        dialogHandler = null;
    }

    /**
     * After deactivation every click listener of this controller's adapters and segment buttons
     * returns early, even if views still hold them.
     */
    public void releaseTabsController() {
        if (tabsController == null) return;
        tabsController.deactivate();
        tabsController = null;
    }

    /**
     * Type 1 is sent as category "store" and type 2 as "ec". For any other type, or an item
     * without a usage token, it returns without ever calling the listener; otherwise the listener
     * receives true or false from the API result.
     */
    public void markCouponUsed(CouponItem item, int couponType, final OnCouponUsedListener listener) {
        String couponCategory;
        switch (couponType) {
            case 2:
                couponCategory = "ec";
                break;
            case 1:
                couponCategory = "store";
                break;
            default:
                return;
        }

        if (item.getUsageToken() == null) return;
        // The request carries the coupon id and usage token, not the member coupon id.
        CouponModel.getInstance().useCoupon(item.getCouponId(), couponCategory, item.getUsageToken(), new ApiCallback<UseStatus>() {
            @Override
            public void onError(int errorCode, @Nullable UseStatus object) {
                Logger.logInfo(
                        getClass().toString(),
                        "Failed to mark a coupon as USED");
                listener.onUsed(false);
            }

            @Override
            public void onSuccess(@NonNull UseStatus object) {
                Logger.logInfo(
                        getClass().toString(),
                        "A coupon was marked as USED");
                listener.onUsed(true);
            }
        });
    }

    /**
     * Plain lookup by member coupon id; null when no EC item matches.
     */
    public CouponItem findEcItem(String memberCouponId) {
        return ecItems.findByMemberCouponId(memberCouponId);
    }

    /**
     * Returns the EC item only when isSelectionAllowed passes for type 2, otherwise null.
     */
    public CouponItem findSelectableEcItem(String memberCouponId) {
        CouponItem item = findEcItem(memberCouponId);
        if (item == null || !isSelectionAllowed(2, item.getMemberCouponId())) return null;
        return item;
    }

    public CouponItem findStoreItem(String memberCouponId) {
        return storeItems.findByMemberCouponId(memberCouponId);
    }

    /**
     * Returns null both for an unknown id and for a store coupon the selection rules currently
     * refuse, so callers cannot tell the two cases apart.
     */
    public CouponItem findSelectableStoreItem(String memberCouponId) {
        CouponItem item = findStoreItem(memberCouponId);
        if (item == null || !isSelectionAllowed(1, item.getMemberCouponId())) return null;
        return item;
    }

    /**
     * Created lazily on first use and then shared by every binding, toast and dialog of this
     * model.
     */
    public BaseBindingResources getResources() {
        if (resources == null) {
            resources = new BaseBindingResources();
        }
        return resources;
    }

    public CouponDialogHandler getDialogHandler() {
        return dialogHandler;
    }

    /**
     * On error the stored coupon list and items are left untouched and the listener gets false
     * with null ids.
     */
    public void fetchCoupons(final OnCouponsLoadedListener listener) {
        CouponModel.getInstance().getCoupons(new ApiCallback<CouponList>() {
            @Override
            public void onError(int errorCode, @Nullable CouponList object) {
                if (listener != null) {
                    listener.onLoaded(false, null);
                }
            }

            @Override
            public void onSuccess(@NonNull CouponList object) {
                couponList = object;

                // Captured before rebuildItems replaces every item object, so the old selection
                // can be handed back as previousIds and reapplied with restoreSelection.
                List<String> selectedIds = getSelectedMemberCouponIds();
                rebuildItems();
                if (listener != null) {
                    listener.onLoaded(true, selectedIds);
                }
            }
        });
    }

    public CouponCardsBinder getCardsBinder() {
        return cardsBinder;
    }

    public CouponTabsController getTabsController() {
        return tabsController;
    }

    /**
     * Collects store items only, in their sorted list order; an empty selection yields an empty
     * list, never null.
     */
    @NonNull
    public List<String> getSelectedMemberCouponIds() {
        List<String> memberCouponIds = new ArrayList<>();
        for (CouponItem item : storeItems) {
            if (!item.isSelected()) continue;
            memberCouponIds.add(item.getMemberCouponId());
        }
        return memberCouponIds;
    }

    public int getSelectedSegment() {
        return selectedSegment;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only the coupon list, the selected store ids and the segment index travel; listeners,
     * controllers, binder, dialog handler and resources are not written, so a model rebuilt from a
     * parcel has none of them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(couponList);
        List<String> items = storeItems.getSelectedMemberCouponIDs();
        if (items == null) {
            dest.writeInt(0);
            dest.writeStringArray(null);
        } else {
            int count = items.size();
            String toWrite[] = new String[count];
            for (int i = 0; i < count; i++) {
                toWrite[i] = items.get(i);
            }

            dest.writeInt(count);
            dest.writeStringArray(toWrite);
        }
        dest.writeInt(selectedSegment);
    }

    /**
     * Uses the listener set through setLoadedListener; when none was set, fetchCoupons skips the
     * callback.
     */
    public void reload(Context context) {
        reloadWith(loadedListener, context);
    }

    /**
     * Clears loaded and fires the reset listener before any request. When the welcome coupon is
     * not enabled and a linkage exists, the welcome post runs first and the fetch follows
     * whichever way it ends; otherwise the fetch starts directly.
     */
    public void reloadWith(final OnCouponsLoadedListener listener, final Context context) {
        loaded = false;

        if (resetListener != null) {
            resetListener.onReset();
        }

        AppPreferences prefs = new AppPreferences(context);

        if (!prefs.isWelcomeCouponEnabled() && prefs.getLinkage() != null) {
            MobileAppModel.getInstance().postWelcome(new ApiCallback<MobileAppApiStatus>() {
                // On failure the coupons are fetched all the same, without the welcome coupon; the
                // welcome flag stays unset, so the next reload posts again.
                @Override
                public void onError(int errorCode, @Nullable MobileAppApiStatus object) {
                    fetchCoupons(listener);
                }

                @Override
                public void onSuccess(@NonNull MobileAppApiStatus object) {
                    loaded = true;
                    fetchCoupons(listener);
                }
            });
        } else {
            fetchCoupons(listener);
        }
    }

    /**
     * The dialog is dismissed even when no reload follows, and dismissing it clears the store
     * selection through onDismiss.
     */
    public void refresh(Context context) {
        CouponDialogHandler dialog = getDialogHandler();
        if (dialog != null) {
            dialog.dismiss();
        }

        if (!isLoaded()) return;
        reload(context);
    }

    /**
     * Without a coupon list the current items and the loaded flag stay as they are.
     */
    private void rebuildItems() {
        if (couponList == null) return;

        storeItems.clear();
        ecItems.clear();
        CouponList.Coupons couponArray[] = couponList.coupons;
        if (couponArray != null) {
            for (CouponList.Coupons c : couponArray) {
                CouponItem item = new CouponItem(c);

                // Bit 1 marks store coupons, bit 2 marks EC coupons
                if ((item.getTypeFlags() & 1) == 1) {
                    storeItems.add(item);
                }
                if ((item.getTypeFlags() & 2) == 2) {
                    ecItems.add(item);
                }
            }
        }

        // An empty list receives a single item built from the type number alone, so each list
        // holds at least one entry after a rebuild.
        if (storeItems.isEmpty()) storeItems.add(new CouponItem(1));
        if (ecItems.isEmpty()) ecItems.add(new CouponItem(2));

        // Sorting uses CouponItem's natural ordering, so adapter positions follow that order
        // rather than the API order.
        Collections.sort(storeItems);
        Collections.sort(ecItems);

        // Adapters share these same list objects, so a change notification is enough for them to
        // show the rebuilt data.
        if (tabsController != null) {
            tabsController.refreshAdapters();
        }

        loaded = true;
    }

    /**
     * Lets the model be put into Bundles, as the detail and barcode launches below do.
     */
    public static final Parcelable.Creator<CouponViewModel> CREATOR
            = new Parcelable.Creator<CouponViewModel>() {
        public CouponViewModel createFromParcel(Parcel in) {
            return new CouponViewModel(in);
        }

        public CouponViewModel[] newArray(int size) {
            return new CouponViewModel[size];
        }
    };


    // Inner classes

    interface OnTabsOpenListener {
        void onTabsOpen();
    }

    interface OnSegmentSelectedListener {
        /**
         * Receives the fixed segment index 0 or 1 of the button that was tapped.
         */
        void switchSegment(int segment);
    }

    public interface OnCouponsLoadedListener {
        /**
         * On success previousIds holds the store ids that were selected before the rebuild; on
         * failure it is null.
         */
        void onLoaded(boolean success, @Nullable List<String> previousIds);
    }

    public interface OnCouponsResetListener {
        void onReset();
    }

    public interface OnCouponChangeListener {
        void onChange();
    }

    public interface OnCouponUsedListener {
        void onUsed(boolean success);
    }

    /**
     * Describes a coupon tab by two values:
     * - coupon type,
     * - segment index.
     */
    enum CouponSegment {

        /**
         * LEFT is segment 0 showing store coupons (type 1) and RIGHT is segment 1 showing EC
         * coupons (type 2).
         */
        LEFT(0, 1),
        RIGHT(1, 2);


        // Properties

        public final int couponType;
        public int segmentIndex;


        // Creator

        CouponSegment(int segmentIndex, int couponType) {
            this.segmentIndex = segmentIndex;
            this.couponType = couponType;
        }


        // Static methods

        static CouponSegment byCouponType(int couponType) {
            // An unknown coupon type falls back to LEFT, so for example type 3 maps to segment 0.
            for (CouponSegment v : CouponSegment.values()) {
                if (v.couponType == couponType) return v;
            }
            return LEFT;
        }

        static CouponSegment bySegmentIndex(int segmentIndex) {
            // Likewise any index other than 0 or 1 yields LEFT.
            for (CouponSegment v : CouponSegment.values()) {
                if (v.segmentIndex == segmentIndex) return v;
            }
            return LEFT;
        }

    }

    /**
     * Tabs controller is responsible for interacting with the tabs in which coupons are displayed.
     * In turn, it controls coupon adapters as well as the segment buttons.
     */
    class CouponTabsController {


        // Properties

        private final HashSet<CouponListAdapter> adapters;
        private OnSegmentSelectedListener segmentListener;
        private OnTabsOpenListener tabsOpenListener;
        /**
         * Set false only by deactivate; every click listener the controller installs checks it
         * first.
         */
        private boolean active;
        private BaseFragment fragment;

        // Creator

        private CouponTabsController(BaseFragment fragment) {
            // Adapters are collected so refreshAdapters can notify all of them; each attachAdapter
            // call adds one more.
            adapters = new HashSet<>();

            this.fragment = fragment;
            active = true;
        }

        /**
         * Mode 1 lists store items and any other mode lists EC items; the adapter works on the
         * live list, so later rebuilds show up after a notification.
         */
        private CouponListAdapter createAdapter(final int mode) {
            CouponItemList items = mode == 1 ? storeItems : ecItems;
            final CouponListAdapter adapter = new CouponListAdapter(
                    fragment.getContext(),
                    mode,
                    items,
                    CouponViewModel.this);
            adapter.setNotifyOnChange(true);
            adapters.add(adapter);

            adapter.setListener(new CouponListAdapter.Listener() {

                @Override
                public void onItemClick(int position) {
                    if (!active) return;
                    CouponItem item = (CouponItem) adapter.getItem(position);
                    // Used coupons cannot be toggled and give no feedback.
                    if (item.isUsed()) return;
                    // Only the selecting direction is checked; deselecting is always permitted,
                    // which lets the user free a slot.
                    if (
                            !item.isSelected() &&
                                    !isSelectionAllowed(adapter.getMode(), item.getMemberCouponId())
                            ) {
                        ToastHelper.makeToast(
                                adapter.getContext(),
                                getResources().coupon_not_selectable,
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }
                    item.setSelected(!item.isSelected());

                    Logger.logInfo(
                            getClass().toString(),
                            String.format(
                                    "isSelected was changed, current value is %s",
                                    (item.isSelected() ? "selected" : "not selected")
                            ));

                    // The handler opens the confirm dialog while any store coupon is selected and
                    // closes it when the last one is cleared.
                    CouponDialogHandler dialog = getDialogHandler();
                    if (dialog != null) {
                        dialog.onSelectionChanged();
                    }
                }

                @Override
                public void onSecondaryActionClick(int position) {
                    if (!active) return;
                    CouponItem item = (CouponItem) adapter.getItem(position);

                    // The type travels as text, for example "1", alongside this whole model
                    // parcelled, so the details screen sees the same coupon data and selection.
                    Bundle params = new Bundle();
                    params.putString("scheme:coupon_type", String.valueOf(adapter.getMode()));
                    params.putString("scheme:member_coupon_id", item.getMemberCouponId());
                    params.putParcelable("coupon_view_model", CouponViewModel.this);

                    CouponDetailsSchemeHandler handler = new CouponDetailsSchemeHandler(CouponTabsController.this.fragment.getActivity());
                    CouponTabsController.this.fragment.getPresenter().startActivityFromScheme(handler.getHost(), params);

                    if (tabsOpenListener != null) {
                        tabsOpenListener.onTabsOpen();
                    }
                }

                // Always shows the not-selectable toast; the position is not used.
                @Override
                public void onActionClick(int position) {
                    if (!active) return;

                    ToastHelper.makeToast(
                            adapter.getContext(),
                            getResources().coupon_not_selectable,
                            Toast.LENGTH_SHORT
                    ).show();
                }

            });

            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                }
            });

            return adapter;
        }

        void refreshAdapters() {
            for (CouponListAdapter adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
        }

        void deactivate() {
            active = false;
        }

        /**
         * Every call builds and registers a new adapter for the list view.
         */
        void attachAdapter(ListView lv, int couponType) {
            lv.setAdapter(createAdapter(couponType));
        }

        void setSegmentListener(OnSegmentSelectedListener listener) {
            segmentListener = listener;
        }

        /**
         * The shown segment is derived from the coupon type: type 2 gives RIGHT, index 1, so only
         * the right button is marked selected. The buttons themselves always report the fixed
         * indices 0 and 1.
         */
        void bindSegment(CouponSegmentBinding binding, int couponType) {
            binding.setResources(getResources());

            int segmentIndex = CouponSegment.byCouponType(couponType).segmentIndex;

            binding.setSegmentIndex(segmentIndex);
            class SegmentClickListener implements View.OnClickListener {

                private final int index;

                SegmentClickListener(int segmentIndex) {
                    index = segmentIndex;
                }

                @Override
                public void onClick(View view) {
                    // Taps are ignored until setSegmentListener has been called, and after
                    // deactivate.
                    if (segmentListener == null || !active) return;
                    segmentListener.switchSegment(index);
                }
            }

            binding.leftSegment.setOnClickListener(new SegmentClickListener(0));
            binding.rightSegment.setOnClickListener(new SegmentClickListener(1));

            binding.leftSegment.setSelected(segmentIndex == 0);
            binding.rightSegment.setSelected(segmentIndex == 1);
        }

        void setTabsOpenListener(OnTabsOpenListener tabsOpenListener) {
            this.tabsOpenListener = tabsOpenListener;
        }
    }

    /**
     * Offers the confirm dialog for the selected store coupons and, on confirm, opens the barcode
     * screen; the dialog is held weakly, so the handler does not keep it alive.
     */
    class CouponDialogHandler implements AlertDialogFragment.OnDialogDismissListener {

        private boolean active;
        /**
         * Filled in onDismiss with the ids that were selected when the dialog closed.
         */
        private List<String> previousIds;
        private WeakReference<AlertDialogFragment> dialogRef;
        private AlertDialogFragment.ViewStateListener viewStateListener;
        private BaseFragment fragment;


        // Creator

        private CouponDialogHandler(BaseFragment fragment) {
            this.fragment = fragment;
            this.active = true;
        }


        // Public methods

        void onSelectionChanged() {
            // An emptied selection closes the dialog; any other change opens a new one through
            // show.
            if (storeItems.getSelected().isEmpty()) {
                dismiss();
                return;
            }
            show();
        }

        void deactivate() {
            active = false;
        }

        /**
         * Closing through here counts as a cancel: onDismiss(-1) records and clears the store
         * selection but launches nothing. The reference is dropped even when the dialog was
         * already collected.
         */
        void dismiss() {
            if (!active || dialogRef == null) return;
            AlertDialogFragment dialog = dialogRef.get();
            if (dialog != null) {
                fragment.getPresenter().dismissModelessDialogIfMatches(dialog);
                onDismiss(-1);
            }
            dialogRef.clear();
            dialogRef = null;
        }

        /** Closes the shown dialog without onDismiss, so the selection stays for the reload to hand back. */
        void reset() {
            AlertDialogFragment dialog = dialogRef == null ? null : dialogRef.get();
            if (dialog != null) fragment.getPresenter().dismissModelessDialogIfMatches(dialog);
            dialogRef = null;
        }

        void setViewStateListener(AlertDialogFragment.ViewStateListener stateListener) {
            viewStateListener = stateListener;
        }

        void show() {
            // Only offered while store coupons are selected, as onSelectionChanged keeps it.
            if (!active || storeItems.getSelected().isEmpty()) return;
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    fragment.getPresenter(),
                    getResources().coupon_confirm_to_use_selected_coupons,
                    getResources().message_decide.toUpperCase(),
                    getResources().message_cancel.toUpperCase(),
                    this
            );

            if (viewStateListener != null) {
                dialog.setViewStateListener(viewStateListener);
            }
            dialog.showDialog();
            // Kept only weakly, so once the dialog is collected dismiss and reset act as if none
            // were shown.
            dialogRef = new WeakReference<>(dialog);
        }

        /**
         * Result 1 is the confirm button. Every result records and clears the selection; only 1
         * goes on to start the barcode screen with the selected ids joined by CouponItemList.
         */
        @Override
        public void onDismiss(int result) {
            // Read before clearSelection runs, because the barcode screen needs the coupons that
            // were selected.
            List<CouponItem> items = storeItems.getSelected();
            previousIds = getSelectedMemberCouponIds();
            clearSelection();
            if (result != 1) return;

            Bundle params = new Bundle();
            params.putString("scheme:coupon_type", String.valueOf(1));
            params.putString("scheme:member_coupon_id_list", CouponItemList.getFormattedListOfMemberCouponId(items));
            params.putParcelable("coupon_view_model", CouponViewModel.this);

            CouponBarcodeSchemeHandler handler = new CouponBarcodeSchemeHandler(fragment.getActivity());
            fragment.getPresenter().startActivityFromScheme(handler.getHost(), params);
        }

        public void onShown() {

        }
    }

    /**
     * Renders one card per unused item whose id is not yet in shownIds into the container, and
     * marks a coupon used after its confirm dialog; shownIds keeps used cards out of later
     * redraws.
     */
    class CouponCardsBinder {


        // Properties

        public final Set<String> shownIds;
        private BaseFragment fragment;
        private List<CouponItem> items;
        private ViewGroup container;
        private boolean enabled;
        private AlertDialogFragment dialog;
        private int couponType;
        private OnCouponChangeListener changeListener;


        // Creator

        CouponCardsBinder(BaseFragment fragment, List<CouponItem> items, ViewGroup container, int couponType) {
            shownIds = new HashSet<>();
            this.fragment = fragment;
            this.items = items;
            this.container = container;
            this.couponType = couponType;
            this.enabled = true;
        }


        // Private methods

        private void loadBarcode(String number, ImageView barcode) {
            // The barcode image is only requested when a cached start response exists and holds a
            // non-empty barcode_coupon_url; its "__NUMBER__" placeholder is replaced by the given
            // value. Otherwise the image view is left untouched.
            Start mobileAppStart = MobileAppModel.getInstance().getCachedStart();
            if (mobileAppStart == null) {
                return;
            }
            String url = mobileAppStart.get("barcode_coupon_url");
            if (TextUtils.isEmpty(url)) {
                return;
            }
            url = url.replace("__NUMBER__", number);
            ImageLoader.getInstance().load(url, barcode);
        }

        private void bindBrightnessTap(View target) {
            // Each tap on the barcode applies a temporary brightness to the activity, but only
            // while the binder's enabled flag is true.
            final FragmentActivity activity = fragment.getActivity();
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!enabled) return;
                    BrightnessController.getInstance().applyTemporaryBrightness(activity);
                }
            });
        }

        private void showUsedAlert() {
            // Cards are rebuilt enabled after the toast, so the coupon just used disappears
            // because its id is now in shownIds.
            ToastHelper.makeToast(
                    fragment.getContext(),
                    getResources().coupon_alert_after_use_each,
                    Toast.LENGTH_SHORT
            ).show();
            bindCards(true);
        }


        // Public methods

        void setCardsEnabled(boolean enabled) {
            // Cards are found through the binding stored as view tag in bindCards; children
            // without that tag are skipped.
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                Object tag = v.getTag();
                if (!(tag instanceof CouponCardBinding)) continue;
                ((CouponCardBinding) tag).setCardEnabled(enabled);
            }
        }

        void dismissDialog() {
            // Only the last dialog opened by a use button is tracked, so only that one is
            // dismissed.
            if (dialog == null) return;
            dialog.dismiss();
        }

        /**
         * The argument only sets each card's enabled state; the binder's own enabled field decides
         * whether anything is bound. All views are removed first, so every call is a full redraw.
         */
        void bindCards(boolean enabled) {
            if (!this.enabled) return;

            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Numbers count only cards actually added: with items A (used), B and C, B shows "01"
            // and C shows "02".
            int number = 1;

            for (final CouponItem item : items) {
                if (item.isUsed()) continue;
                if (shownIds.contains(item.getMemberCouponId())) continue;

                final CouponCardBinding card = CouponCardBinding.inflate(inflater, container, false);
                card.setItem(item);
                card.setResources(getResources());
                card.setNumber(String.format("%02d",  number));
                card.setCardEnabled(enabled);
                // The barcode is built from the coupon id, not the member coupon id.
                loadBarcode(item.getCouponId(), card.barcode);
                bindBrightnessTap(card.barcode);

                card.barcode.setScaleX(0.6f);
                card.barcode.setScaleY(0.4f);

                // Have the link to binding in the view itself
                card.getRoot().setTag(card);

                // On confirm the item goes into shownIds and is marked used locally before the API
                // call, so its card stays hidden whatever the API returns.
                final AlertDialogFragment.OnDialogDismissListener dismissListener = new AlertDialogFragment.OnDialogDismissListener() {
                    @Override
                    public void onDismiss(int result) {
                        if (result != 1) return;
                        new GoogleAnalyticsTracker().trackTap("use the coupons ok", "/membership/coupon_Usage/", false);

                        shownIds.add(item.getMemberCouponId());
                        item.markAsUsed();
                        // Read before the asynchronous call so the result is stored under this
                        // item's key.
                        final String transactionKey = item.getTransactionKey();

                        markCouponUsed(item, couponType, new OnCouponUsedListener() {
                            @Override
                            public void onUsed(boolean success) {
                                if (!success) {
                                    Logger.logInfo(getClass().toString(), "Transaction failed");
                                }
                                // Remember if transaction was successful
                                CouponDataRO.setTransactionResult(transactionKey, success);
                                // Show the user that coupon has been already marked as "used"
                                showUsedAlert();
                                if (changeListener != null) {
                                    // Notify of visible list change
                                    changeListener.onChange();
                                }
                            }
                        });

                        // The review preference is set to 1 only when a cached start response
                        // exists; stored values 3 and 4 are left unchanged.
                        if (MobileAppModel.getInstance().getCachedStart() != null) {
                            AppPreferences preferences = new AppPreferences(container.getContext());
                            int showReview = preferences.getInt("app_reviews_show", 0);
                            switch (showReview) {
                                case 3:
                                    break;
                                case 4:
                                    break;
                                default:
                                    preferences.edit().putInt("app_reviews_show", 1).apply();
                            }
                        }
                    }
                };

                // Any earlier confirm dialog from this binder is closed first, so at most one is
                // tracked in dialog.
                card.useButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        dialog = AlertDialogFragment.newInstanceWithRequestCode(
                                fragment.getPresenter(),
                                getResources().coupon_confirm_to_use_manually,
                                getResources().coupon_make_used,
                                getResources().message_cancel,
                                3,
                                dismissListener);
                        dialog.showDialog();
                    }
                });

                // The number advances only after a card is actually added, keeping the labels
                // consecutive.
                container.addView(card.getRoot());
                number++;
            }
        }

        void setChangeListener(OnCouponChangeListener listener) {
            changeListener = listener;
        }

    }

}
