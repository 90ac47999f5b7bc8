/*
 * Wraps the inherited empty-results view in a FrameLayout and lays a full-size container with id
 * R.id.tab_content4 over it, so screens opened inside the item search tab cover the empty screen.
 * Once the activity exists, that container and this fragment's child fragment manager are
 * registered with the presenter under TransitionManager.itemSearchTabId. The container must
 * already be in the view hierarchy at that point, and onCreateView guarantees it.
 */
package com.dorritor.ja.catalogue.components.search.items.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.de2.catalogue.R;

/**
 * The root of the item search tab: the empty item search screen, with the tab's child container
 * (R.id.tab_content4) over it.
 */
public class EmptyResultsFragment extends com.dorritor.ja.catalogue.components.search.items.common.EmptyResultsFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        // The superclass view is inflated with root as its parent and added first, so it sits
        // beneath the container added next.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        final FrameLayout tabContent = new FrameLayout(inflater.getContext());
        tabContent.setId(R.id.tab_content4);
        root.addView(tabContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering getChildFragmentManager makes this fragment the owner of the fragments shown
        // inside the tab container.
        getPresenter().registerTabFragmentManager(R.id.tab_content4, TransitionManager.itemSearchTabId, getChildFragmentManager());
    }
}
