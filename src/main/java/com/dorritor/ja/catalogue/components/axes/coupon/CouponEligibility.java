/*
 * Wraps an API coupon entry as an observable row state for data binding. The type bits are taken
 * from the coupon definition at construction and never change, and selection lives only in this
 * object. The used state is read from the entry's usage data on each call, so changes made to the
 * shared entry show up here. The null-tolerant getters let placeholder rows, which carry no entry,
 * go through the same layouts.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.dorritor.ja.catalogue.models.api.coupon.CouponList;

/**
 * One member coupon and its usability: selection, use, type bits (1 store, 2 online, 4 the "no
 * coupons" placeholder) and image. Wraps the API entry, so a use marked here is kept in the coupon
 * list the entry belongs to.
 */
public class CouponEligibility extends BaseObservable {

    @Nullable
    protected final CouponList.Coupons coupon;
    private final int mType;
    private boolean mSelected;

    public CouponEligibility(@NonNull CouponList.Coupons coupon) {
        this.coupon = coupon;
        // A coupon with no definition gets type 0, which matches none of the bits.
        mType = coupon.coupon != null ? coupon.coupon.type : 0;
    }

    /** A placeholder row of the given type bits. */
    protected CouponEligibility(int type) {
        this.coupon = null;
        mType = type;
    }

    /**
     * True when the coupon does not count as available: used, expired or not yet valid (the
     * validity bounds are epoch seconds, 0 meaning unbounded).
     */
    public boolean isExcluded() {
        if (coupon == null || coupon.coupon == null || isUsed()) {
            return true;
        }
        // Epoch seconds, to compare with start_at and end_at. With start_at 1000 and end_at 2000,
        // a now of 999 or 2001 is excluded, while 1000 through 2000 inclusive is not.
        final long now = System.currentTimeMillis() / 1000L;
        return (coupon.coupon.start_at != 0 && now < coupon.coupon.start_at)
                || (coupon.coupon.end_at != 0 && now > coupon.coupon.end_at);
    }

    /** The member-specific coupon id, "" for a placeholder. */
    @NonNull
    public String getMemberCouponId() {
        return coupon != null && coupon.member_coupon_id != null ? coupon.member_coupon_id : "";
    }

    @Bindable
    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        // Notifying only on a real change avoids needless rebinding. notifyChange refreshes every
        // bindable property of the row, not just the selection.
        if (mSelected != selected) {
            mSelected = selected;
            notifyChange();
        }
    }

    @Bindable
    public boolean isUsed() {
        // A used_at of 0 means unused. CouponItem.markAsUsed sets it to the current epoch seconds.
        return coupon != null && coupon.usage_data != null && coupon.usage_data.used_at != 0;
    }

    /** The type bits. */
    public Integer getType() {
        return mType;
    }

    /** The coupon image URL, "" when none. */
    @NonNull
    public String getImageUrl() {
        if (coupon == null || coupon.coupon == null || coupon.coupon.images == null
                || coupon.coupon.images.sp == null || coupon.coupon.images.sp.url == null) {
            return "";
        }
        return coupon.coupon.images.sp.url;
    }

    /** The coupon's name, shown by the coupon layouts; null for a placeholder. */
    @Nullable
    public String getName() {
        return coupon != null && coupon.coupon != null ? coupon.coupon.name : null;
    }

    /** End of validity in epoch seconds, 0 when unbounded. */
    public long getEndAt() {
        return coupon != null && coupon.coupon != null ? coupon.coupon.end_at : 0;
    }
}
