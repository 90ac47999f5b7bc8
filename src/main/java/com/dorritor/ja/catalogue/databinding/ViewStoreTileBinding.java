/*
 * Looks up the text views of one store tile in the store-search list. It binds nothing itself, so
 * the name, opening times, category and distance must be written into these public fields
 * directly.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_store_tile: one store in the store-search result list. */
public class ViewStoreTileBinding extends SimpleBinding {
    @NonNull public final TextView storeNameText;
    @NonNull public final TextView todayOpenTimeText;
    @NonNull public final TextView holidayOpenTimeText;
    @NonNull public final TextView openHoursText;
    @NonNull public final TextView categoryLabelText;
    @NonNull public final TextView distanceText;

    public ViewStoreTileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // No observed fields and an inherited empty executeBindings, so invalidateAll and model
        // changes leave these texts as they were set.
        super(component, root, 0);
        storeNameText = root.findViewById(R.id.storeNameText);
        todayOpenTimeText = root.findViewById(R.id.todayOpenTimeText);
        holidayOpenTimeText = root.findViewById(R.id.holidayOpenTimeText);
        openHoursText = root.findViewById(R.id.openHoursText);
        categoryLabelText = root.findViewById(R.id.categoryLabelText);
        distanceText = root.findViewById(R.id.distanceText);
    }
}
