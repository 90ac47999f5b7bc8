/*
 * Renders one coupon row from three inputs: the shared texts, the coupon item and a per-row state.
 * The item and the state are observed in slots 0 and 1. Each setter stores its value and reapplies
 * the row. Nothing is drawn until an item is set, and if the shared texts are missing, an empty
 * BaseBindingResources stands in. The static validUntil helper formats the end date and is also
 * used by CouponDetailsBinding.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponEligibility;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponItem;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponItemState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Binding of view_coupon_item: one coupon row. The item and its state are observed, so a
 * selection, a use or a state notification re-applies the row at once.
 */
public class CouponItemBinding extends SimpleBinding {
    @NonNull public final ImageView couponImage;
    @NonNull public final TextView couponTitle;
    @NonNull public final TextView couponPeriod;
    @NonNull public final Button actionButton;
    @NonNull public final Button secondaryButton;
    @Nullable private BaseBindingResources mCommonInfo;
    @Nullable private CouponItem mItem;
    @Nullable private CouponItemState mState;
    private int mMode;

    public CouponItemBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // Two observed slots, matching the registrations at 0 for the item and 1 for the state.
        super(component, root, 2);
        couponImage = root.findViewById(R.id.couponImage);
        couponTitle = root.findViewById(R.id.couponTitle);
        couponPeriod = root.findViewById(R.id.couponPeriod);
        actionButton = root.findViewById(R.id.actionButton);
        secondaryButton = root.findViewById(R.id.secondaryButton);
    }

    @NonNull
    public static CouponItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.view_coupon_item, parent, attachToParent);
    }

    /** Texts shared by all rows of the list. */
    public void setCommonInfo(@Nullable BaseBindingResources commonInfo) {
        mCommonInfo = commonInfo;
        executeBindings();
    }

    public void setItem(@Nullable CouponItem item) {
        mItem = item;
        updateRegistration(0, item);
        executeBindings();
    }

    /** 1 = store coupon list, 2 = online coupon list. */
    public void setMode(int mode) {
        mMode = mode;
        executeBindings();
    }

    public void setState(@Nullable CouponItemState state) {
        mState = state;
        updateRegistration(1, state);
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        CouponItem item = mItem;
        if (item == null) return;
        // Falling back to a fresh BaseBindingResources lets the row draw its title and state
        // before the shared texts have been set.
        BaseBindingResources res = mCommonInfo != null ? mCommonInfo : new BaseBindingResources();
        boolean used = item.isUsed();
        boolean selected = item.isSelected();
        // The state answers CouponViewModel.isCouponBlocked: true while the selection blocks this coupon.
        boolean blocked = mState != null && mState.isEnabled();
        text(couponTitle, item.getName());
        text(couponPeriod, validUntil(res, item));
        // The row and its action button carry the same selected flag, so both reflect the
        // selection together.
        getRoot().setSelected(selected);
        // A blocked row is dimmed to half opacity but stays visible and tappable.
        getRoot().setAlpha(blocked ? 0.5f : 1f);
        // A used coupon's button is disabled whatever its selected or blocked state.
        actionButton.setEnabled(!used);
        // Only a blocked row's button takes the tap (it says why); elsewhere the tap reaches the row, which selects.
        actionButton.setClickable(blocked);
        actionButton.setSelected(selected);
        // Label priority is used, then selected, then select; for example, a coupon that is both
        // used and selected shows coupon_used.
        actionButton.setText(res.get(used ? "coupon_used" : selected ? "coupon_selected" : "coupon_select"));
        secondaryButton.setText(res.get("coupon_details"));
        // The details button is enabled by its own item flag, independent of the used, selected
        // and blocked states.
        secondaryButton.setEnabled(!item.isSecondaryActionDisabled());
    }

    /** "valid until" and the end date, or null for a coupon without an end. */
    @Nullable
    static String validUntil(@NonNull BaseBindingResources res, @NonNull CouponEligibility coupon) {
        // An end value of 0 means the coupon has no end, so the whole validity line is dropped.
        if (coupon.getEndAt() == 0) return null;
        // getEndAt is in seconds, so it is multiplied by 1000 for Date; for example, 1 becomes
        // 1000 ms. The date is written as day.month.year using the default locale.
        String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(coupon.getEndAt() * 1000L));
        String label = res.get("coupon_valid_until");
        // If the label text is missing, only the formatted date is returned.
        return label != null ? label + " " + date : date;
    }
}
