/*
 * Shows one chosen coupon as a card. Each setter stores its value (item, texts, position label or
 * enabled flag) and reapplies the whole card. The item is also registered as an observed value, so
 * its own change notifications refresh the card too. The use button's label and enabled state come
 * from the item's used flag combined with the card-level switch.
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
import com.dorritor.ja.catalogue.components.axes.coupon.CouponItem;

/** Binding of view_coupon_card: a selected coupon shown with its barcode and a use button. */
public class CouponCardBinding extends SimpleBinding {
    @NonNull public final TextView cardNumber;
    @NonNull public final TextView couponTitle;
    @NonNull public final ImageView barcode;
    @NonNull public final Button useButton;
    @Nullable private CouponItem mItem;
    @Nullable private BaseBindingResources mResources;
    @Nullable private String mNumber;
    /**
     * Starts as true, so on a card that never gets setCardEnabled the button follows the item's
     * used flag alone.
     */
    private boolean mCardEnabled = true;

    public CouponCardBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // One observed slot, the one that setItem registers as 0.
        super(component, root, 1);
        cardNumber = root.findViewById(R.id.cardNumber);
        couponTitle = root.findViewById(R.id.couponTitle);
        barcode = root.findViewById(R.id.barcode);
        useButton = root.findViewById(R.id.useButton);
    }

    @NonNull
    public static CouponCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.view_coupon_card, parent, attachToParent);
    }

    public void setItem(@Nullable CouponItem item) {
        mItem = item;
        // Registering slot 0 again swaps the observed item, so the previous coupon no longer
        // refreshes this card.
        updateRegistration(0, item);
        executeBindings();
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    /** The card's position label ("01", "02", …). */
    public void setNumber(@Nullable String number) {
        mNumber = number;
        executeBindings();
    }

    public void setCardEnabled(boolean cardEnabled) {
        mCardEnabled = cardEnabled;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        text(cardNumber, mNumber);
        CouponItem item = mItem;
        text(couponTitle, item != null ? item.getName() : null);
        // Without resources the button keeps its previous label. With them, a used item shows
        // coupon_used, and anything else, including no item, shows the common use text.
        if (mResources != null) {
            useButton.setText(item != null && item.isUsed() ? mResources.get("coupon_used") : mResources.common_message_use);
        }
        // Worked cases: an enabled card with an unused item gives true; a used item or
        // setCardEnabled(false) gives false; with no item, the card flag alone decides.
        useButton.setEnabled(mCardEnabled && (item == null || !item.isUsed()));
    }
}
