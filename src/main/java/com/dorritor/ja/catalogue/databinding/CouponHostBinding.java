/*
 * Only looks up the TabHost of the coupon host layout, so the owning fragment can configure it; no
 * values are bound and there are no setters.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of fragment_coupon_host: the tab host of the two coupon lists. */
public class CouponHostBinding extends SimpleBinding {
    @NonNull public final TabHost tabHost;

    public CouponHostBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        tabHost = root.findViewById(R.id.tabHost);
    }
}
