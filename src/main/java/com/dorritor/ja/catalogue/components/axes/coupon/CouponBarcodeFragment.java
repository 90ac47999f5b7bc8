/*
 * Builds, in code rather than from a layout, a scrolling vertical column of coupon cards. It reads
 * the coupon type and a comma-joined member coupon id list from the fragment arguments and
 * resolves each id through the host activity's CouponViewModel. The view model's card binder then
 * fills the column.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The barcode cards of the coupons named by "scheme:member_coupon_id_list", each used at the till
 * through CouponViewModel.CouponCardsBinder.
 */
public class CouponBarcodeFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final ScrollView scroll = new ScrollView(inflater.getContext());
        final LinearLayout cards = new LinearLayout(inflater.getContext());
        cards.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(cards);

        // The cast requires the host to be a CouponModalActivity. With no view model or no
        // arguments the screen stays an empty scroll view.
        final CouponViewModel viewModel = ((CouponModalActivity) getActivity()).getCouponViewModel();
        final Bundle args = getArguments();
        if (viewModel != null && args != null) {
            // A missing type defaults to 1. A non-numeric value makes parseInt throw
            // NumberFormatException.
            final int couponType = Integer.parseInt(args.getString("scheme:coupon_type", "1"));
            final List<CouponItem> items = new ArrayList<>();
            for (String id : MemberCouponList.extractFormattedListOfMemberCouponId(
                    args.getString("scheme:member_coupon_id_list", ""))) {
                // Type 2 looks the id up among online items; every other value, including the
                // default 1, looks it up among store items.
                final CouponItem item = couponType == 2 ? viewModel.findEcItem(id) : viewModel.findStoreItem(id);
                // Ids the view model cannot resolve are dropped without notice, so there may be
                // fewer cards than ids passed; the cards keep the order of the id list.
                if (item != null) {
                    items.add(item);
                }
            }
            viewModel.createCardsBinder(this, items, cards, couponType).bindCards(true);
        }
        return scroll;
    }

    @Nullable
    @Override
    public String getTitle() {
        return new BaseBindingResources().nav_coupon_store;
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/membership/coupon_Usage/";
    }
}
