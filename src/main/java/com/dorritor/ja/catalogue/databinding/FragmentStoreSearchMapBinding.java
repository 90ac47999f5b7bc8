/*
 * Binds the store-search map fragment's layout with no views or variables of its own, so the
 * inherited, empty executeBindings does all the binding there is.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of fragment_store_search_map: no fields; the list goes into R.id.container. */
public class FragmentStoreSearchMapBinding extends SimpleBinding {
    public FragmentStoreSearchMapBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // Zero observed fields, so no model change ever triggers a re-bind here.
        super(component, root, 0);
    }
}
