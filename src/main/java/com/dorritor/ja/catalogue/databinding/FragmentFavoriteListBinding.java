/*
 * Looks up the favourites page's list view once, at construction, and exposes it to the owning
 * fragment; no values are bound, so there are no setters and no binding step.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of fragment_favorite_list: one page of the favourites tab. */
public class FragmentFavoriteListBinding extends SimpleBinding {
    @NonNull public final ListView listView;

    public FragmentFavoriteListBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        listView = root.findViewById(R.id.listView);
    }
}
