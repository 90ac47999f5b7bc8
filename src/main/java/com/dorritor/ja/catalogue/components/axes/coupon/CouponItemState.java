package com.dorritor.ja.catalogue.components.axes.coupon;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * Observable state for one coupon row. Subclasses decide enablement from mode and memberCouponId, and
 * notifyChange makes bound views re-read isEnabled.
 */
public abstract class CouponItemState extends BaseObservable {
    protected final int mode;
    protected final String memberCouponId;

    public CouponItemState(int mode, String memberCouponId) {
        this.mode = mode;
        this.memberCouponId = memberCouponId;
    }

    @Bindable
    public abstract boolean isEnabled();

}
