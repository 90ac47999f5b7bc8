/*
 * Looks up the store search screen's views once: the app bar holding the map container, the scroll
 * area with the option tile and store list, and the wrapper layout. Only the option tile's header
 * text is bound, taken from the resources each time setResources is called. All other views are
 * driven by the owning fragment.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.search.store.view.StoreSearchOptionTileView;

/** Binding of fragment_store_search: map app bar, option tile, store list and option panel holder. */
public class FragmentStoreSearchBinding extends SimpleBinding {
    @NonNull public final AppBarLayout appBarLayout;
    @NonNull public final ViewGroup mapFragment;
    @NonNull public final NestedScrollView scrollContainer;
    @NonNull public final StoreSearchOptionTileView optionTile;
    @NonNull public final RecyclerView storeList;
    @NonNull public final RelativeLayout relativeLayoutWrapper;
    @Nullable private BaseBindingResources mResources;

    public FragmentStoreSearchBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        appBarLayout = root.findViewById(R.id.appBarLayout);
        // Despite its name, this is the container view for the map, typed as a ViewGroup.
        mapFragment = root.findViewById(R.id.mapFragment);
        scrollContainer = root.findViewById(R.id.scrollContainer);
        optionTile = root.findViewById(R.id.optionTile);
        storeList = root.findViewById(R.id.storeList);
        relativeLayoutWrapper = root.findViewById(R.id.relativeLayoutWrapper);
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // A null resources call leaves the tile's previous text in place instead of clearing it.
        if (mResources != null) optionTile.setText(mResources.store_search_header);
    }
}
