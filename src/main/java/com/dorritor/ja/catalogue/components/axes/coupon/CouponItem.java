/*
 * Extends the eligibility wrapper with what the coupon lists and cards need: combination limits,
 * usage token, ids and code, all read null-tolerantly from the wrapped entry. markAsUsed writes
 * the use time into that shared entry and records a pending transaction in CouponDataRO, keeping
 * the transaction id for the later result. compareTo defines the display order of a list.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.coupon.CouponList;

/**
 * The row model of the store and online coupon lists and of the cards of selected coupons, with
 * the combination rules (combinable, maximum count of one type) and the use transaction.
 */
public class CouponItem extends CouponEligibility implements Comparable<CouponItem> {

    @Nullable
    private String mTransactionKey;

    public CouponItem(@NonNull CouponList.Coupons coupon) {
        super(coupon);
    }

    /** The "no coupons" placeholder of a list: typeFlag 1 (store) or 2 (online), with bit 4 set. */
    public CouponItem(int typeFlag) {
        // Bit 4 marks the placeholder. With typeFlag 1 the type becomes 5, so it never equals the
        // type 1 of real store coupons in same-type comparisons.
        super(typeFlag | 4);
    }

    public int getTypeFlags() {
        return getType();
    }

    public boolean isCombinable() {
        // Only the exact value 1 counts as combinable.
        return coupon != null && coupon.coupon != null && coupon.coupon.combinable == 1;
    }

    /** How many coupons of this type may be selected together; below 1 means no limit. */
    public int getMaxCount() {
        return coupon != null && coupon.coupon != null ? coupon.coupon.max_count : 0;
    }

    /** The token sent when the coupon is used; null when there is none. */
    @Nullable
    public String getUsageToken() {
        return coupon != null && coupon.usage_data != null ? coupon.usage_data.usage_token : null;
    }

    /** The coupon definition id (also the barcode number). */
    public String getCouponId() {
        return coupon != null && coupon.coupon != null ? coupon.coupon.id : null;
    }

    public String getCouponCode() {
        return coupon != null && coupon.coupon != null ? coupon.coupon.code : null;
    }

    public boolean isSecondaryActionDisabled() {
        return isUsed();
    }

    /** Marks the coupon used and records a pending use transaction, named by getTransactionKey(). */
    public void markAsUsed() {
        if (coupon == null) {
            return;
        }
        // The usage data is created when missing so that used_at can be set; isUsed then returns
        // true for this entry.
        if (coupon.usage_data == null) {
            coupon.usage_data = new CouponList.Coupons.UsageData();
        }
        coupon.usage_data.used_at = System.currentTimeMillis() / 1000L;
        // The coupon id and usage token are stored with the transaction so the use can be resent
        // later. The returned id is what setTransactionResult needs.
        mTransactionKey = CouponDataRO.addTransaction(getCouponId(), getUsageToken());
        notifyChange();
    }

    @Nullable
    public String getTransactionKey() {
        return mTransactionKey;
    }

    /** Placeholders last, unused before used, then the newest delivery first. */
    @Override
    public int compareTo(@NonNull CouponItem other) {
        // Boolean.compare orders false before true, so rows without bit 4 come first; the same
        // rule puts unused rows before used ones.
        final int placeholder = Boolean.compare((getType() & 4) != 0, (other.getType() & 4) != 0);
        if (placeholder != 0) {
            return placeholder;
        }
        final int used = Boolean.compare(isUsed(), other.isUsed());
        if (used != 0) {
            return used;
        }
        // The arguments are swapped for descending order: a delivered_at of 200 sorts before 100.
        // Missing usage data counts as 0 and goes last within its group.
        return Long.compare(other.deliveredAt(), deliveredAt());
    }

    private long deliveredAt() {
        return coupon != null && coupon.usage_data != null ? coupon.usage_data.delivered_at : 0;
    }
}
