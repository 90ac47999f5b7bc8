/*
 * A list of CouponItem rows with linear lookups by member coupon id, by selection and by type.
 * Every search walks the list in order, so the first match wins and the cost grows with the list's
 * length.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** The coupons of one list (store or online); the same operations as MemberCouponList, on CouponItem. */
public class CouponItemList extends ArrayList<CouponItem> {

    /** The member coupon ids joined with commas, in list order. */
    public static String getFormattedListOfMemberCouponId(List<CouponItem> couponList) {
        final List<String> ids = new ArrayList<>();
        for (CouponItem coupon : couponList) {
            ids.add(coupon.getMemberCouponId());
        }
        // Placeholders add an empty string, so ids a, a placeholder and b give "a,,b". An empty
        // list gives "".
        return TextUtils.join(",", ids);
    }

    public CouponItem findByMemberCouponId(String memberCouponId) {
        for (CouponItem coupon : this) {
            // A placeholder's empty id matches a search for "", and a null argument never matches.
            if (coupon.getMemberCouponId().equals(memberCouponId)) {
                return coupon;
            }
        }
        return null;
    }

    public CouponItem findFirstSelected() {
        for (CouponItem coupon : this) {
            if (coupon.isSelected()) {
                return coupon;
            }
        }
        return null;
    }

    /** The other coupons of the reference's type, optionally only the selected ones. */
    public List<CouponItem> findSameTypeItems(CouponItem referenceCoupon, boolean selectedOnly) {
        final List<CouponItem> items = new ArrayList<>();
        for (CouponItem coupon : this) {
            // Identity, not equality, excludes the reference row itself. Types compare with equals
            // on the boxed Integer, and a placeholder's extra bit 4 keeps it apart from real
            // coupons of its list.
            if (coupon == referenceCoupon || !coupon.getType().equals(referenceCoupon.getType())
                    || (selectedOnly && !coupon.isSelected())) {
                continue;
            }
            items.add(coupon);
        }
        return items;
    }

    @NonNull
    public List<CouponItem> getSelected() {
        final List<CouponItem> selected = new ArrayList<>();
        for (CouponItem coupon : this) {
            if (coupon.isSelected()) {
                selected.add(coupon);
            }
        }
        return selected;
    }

    public List<String> getSelectedMemberCouponIDs() {
        final List<String> ids = new ArrayList<>();
        // Ids come in list order, one per selected row.
        for (CouponItem coupon : getSelected()) {
            ids.add(coupon.getMemberCouponId());
        }
        return ids;
    }
}
