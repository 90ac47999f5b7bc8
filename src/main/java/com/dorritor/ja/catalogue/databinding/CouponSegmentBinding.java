/*
 * Draws the store/online switch. The labels come from the resources and the selected flags from
 * the index, and both are rewritten on every setter call. bind lets CouponTabBinding wrap its
 * included header view by hand.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.de2.catalogue.R;

/** Binding of view_coupon_segment: the store / online switch above a coupon list. */
public class CouponSegmentBinding extends SimpleBinding {
    @NonNull public final TextView leftSegment;
    @NonNull public final TextView rightSegment;
    @Nullable private BaseBindingResources mResources;
    private int mSegmentIndex;

    public CouponSegmentBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        leftSegment = root.findViewById(R.id.leftSegment);
        rightSegment = root.findViewById(R.id.rightSegment);
    }

    /** Binds an included segment view (the couponHeader of view_coupon_tab). */
    @NonNull
    public static CouponSegmentBinding bind(@NonNull View view) {
        // No component is passed, because this binding is built directly around an existing view
        // rather than through DataBindingUtil.
        return new CouponSegmentBinding(null, view);
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    /** 0 = left (store), 1 = right (online). */
    public void setSegmentIndex(int segmentIndex) {
        mSegmentIndex = segmentIndex;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // Without resources the labels keep their layout text, but the selection still updates.
        if (mResources != null) {
            leftSegment.setText(mResources.nav_coupon_store);
            rightSegment.setText(mResources.nav_coupon_ec);
        }
        // Any index other than 0 or 1 leaves both segments unselected.
        leftSegment.setSelected(mSegmentIndex == 0);
        rightSegment.setSelected(mSegmentIndex == 1);
    }
}
