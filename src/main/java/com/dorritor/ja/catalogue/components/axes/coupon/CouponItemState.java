package com.dorritor.ja.catalogue.components.axes.coupon;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * Observable state for one coupon row. Subclasses decide enablement from mode and couponCode, and
 * notifyChange makes bound views re-read isEnabled.
 */
public abstract class CouponItemState extends BaseObservable {
    protected final int mode;
    protected final String couponCode;

    public CouponItemState(int mode, String couponCode) {
        this.mode = mode;
        this.couponCode = couponCode;
    }

    @Bindable
    public abstract boolean isEnabled();

}
