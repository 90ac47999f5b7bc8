/*
 * Fills the coupon details screen from the resources and one observed coupon. Every setter
 * reapplies all texts, but nothing is drawn until both resources and coupon are set, so the two
 * can arrive in either order. The validity line reuses CouponItemBinding.validUntil, so its format
 * matches the list rows exactly.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponEligibility;

/** Binding of fragment_coupon_details: image, name, validity and state of one coupon. */
public class CouponDetailsBinding extends SimpleBinding {
    @NonNull public final View detailContent;
    @NonNull public final TextView couponTypeLabel;
    @NonNull public final ImageView couponImage;
    @NonNull public final TextView couponTitle;
    @NonNull public final TextView couponPeriod;
    @NonNull public final TextView couponStatus;
    @Nullable private BaseBindingResources mResources;
    @Nullable private CouponEligibility mCoupon;
    private int mCouponType;

    public CouponDetailsBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 1);
        detailContent = root.findViewById(R.id.detailContent);
        couponTypeLabel = root.findViewById(R.id.couponTypeLabel);
        couponImage = root.findViewById(R.id.couponImage);
        couponTitle = root.findViewById(R.id.couponTitle);
        couponPeriod = root.findViewById(R.id.couponPeriod);
        couponStatus = root.findViewById(R.id.couponStatus);
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    public void setCoupon(@Nullable CouponEligibility coupon) {
        mCoupon = coupon;
        // Observing the coupon lets its own change notifications redraw the status line without
        // another call to setCoupon.
        updateRegistration(0, coupon);
        executeBindings();
    }

    /** 1 = store coupon, 2 = online coupon. */
    public void setCouponType(int couponType) {
        mCouponType = couponType;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        BaseBindingResources res = mResources;
        CouponEligibility coupon = mCoupon;
        // The method returns early rather than clearing, so while either value is missing the
        // views keep whatever they showed before.
        if (res == null || coupon == null) return;
        // Any type other than 1 or 2, including the default 0, gives a null label.
        text(couponTypeLabel, mCouponType == 1 ? res.nav_coupon_store : mCouponType == 2 ? res.nav_coupon_ec : null);
        text(couponTitle, coupon.getName());
        text(couponPeriod, CouponItemBinding.validUntil(res, coupon));
        // Used takes priority over selected: a coupon that is both shows coupon_used, and one that
        // is neither gives null.
        text(couponStatus, coupon.isUsed() ? res.get("coupon_used") : coupon.isSelected() ? res.get("coupon_selected") : null);
    }
}
