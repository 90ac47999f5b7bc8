/*
 * Provides the store locator title and the "store_search_map" screen name, and adds a
 * StoreMapFragment as a child. onCreateView builds that child with its own arguments Bundle, and
 * onActivityCreated places it.
 */
package com.dorritor.catalogue.components.search.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.databinding.FragmentStoreSearchMapBinding;

/**
 * Hosts a StoreMapFragment in R.id.container that receives a copy of this fragment's
 * arguments.
 */
public class StoreSearchMapFragment extends BaseFragment {

    private FragmentStoreSearchMapBinding binding;
    private StoreMapFragment mapFragment;

    @Nullable
    @Override
    public String getTitle() {
        BaseBindingResources res = new BaseBindingResources();
        // The title comes from the nav_store_locator resource string.
        return res.nav_store_locator;
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "store_search_map";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mapFragment is set in onCreateView, which runs before onActivityCreated.
        getPresenter().replaceFragmentInTabOptionalBackStack(R.id.container, mapFragment, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_store_search_map, container, false);
        // A new map fragment is built every time the view is created.
        mapFragment = new StoreMapFragment();
        Bundle args = new Bundle();
        // putAll copies the entries into a separate Bundle, so keys added to or removed from
        // either Bundle later do not affect the other.
        args.putAll(getArguments());
        mapFragment.setArguments(args);
        return binding.getRoot();
    }
}
