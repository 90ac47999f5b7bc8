/*
 * Binds one coupon tab page. The constructor wraps the included header in its own
 * CouponSegmentBinding, and setSegmentIndex forwards the index to it, so the header shows which
 * list the page holds. The refresh layout and the list are left to the owner.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorritor.de2.catalogue.R;

/** Binding of view_coupon_tab: one coupon tab page (segment header, refreshable list). */
public class CouponTabBinding extends SimpleBinding {
    @NonNull public final CouponSegmentBinding couponHeader;
    @NonNull public final SwipeRefreshLayout bottomArea;
    @NonNull public final ListView couponList;
    private int mSegmentIndex;

    public CouponTabBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        // This binding never passes resources to the header; the owner has to call
        // couponHeader.setResources for the store and online labels to be filled.
        couponHeader = CouponSegmentBinding.bind(root.findViewById(R.id.couponHeader));
        bottomArea = root.findViewById(R.id.bottomArea);
        couponList = root.findViewById(R.id.couponList);
    }

    @NonNull
    public static CouponTabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.view_coupon_tab, parent, attachToParent);
    }

    public void setSegmentIndex(int segmentIndex) {
        mSegmentIndex = segmentIndex;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // The header's own setter redraws its selection at once, so no further step is needed
        // here.
        couponHeader.setSegmentIndex(mSegmentIndex);
    }
}
