/*
 * Resolves layout ids to the app's hand-written binding classes. Each id is checked in turn, and
 * on a match a new binding is built around the given root view; any other layout yields null. The
 * multi-view, tag and BR-name lookups return empty answers, so only single-root layouts looked up
 * by id are supported.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorritor.de2.catalogue.R;

/** The app's binder mapper: maps each bound layout to its hand-written binding class. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each match builds a fresh binding, and the order of checks does not matter because
        // layout ids are distinct.
        if (layoutId == R.layout.fragment_settings_container) return new FragmentSettingsContainerBinding(component, view);
        if (layoutId == R.layout.fragment_message_container) return new FragmentMessageContainerBinding(component, view);
        if (layoutId == R.layout.view_message_list_item) return new ViewMessageListItemBinding(component, view);
        if (layoutId == R.layout.view_message_list_no_data) return new ViewMessageListNoDataBinding(component, view);
        if (layoutId == R.layout.fragment_coupon_details) return new CouponDetailsBinding(component, view);
        if (layoutId == R.layout.fragment_coupon_host) return new CouponHostBinding(component, view);
        if (layoutId == R.layout.view_coupon_tab) return new CouponTabBinding(component, view);
        if (layoutId == R.layout.view_coupon_segment) return new CouponSegmentBinding(component, view);
        if (layoutId == R.layout.view_coupon_card) return new CouponCardBinding(component, view);
        if (layoutId == R.layout.view_coupon_item) return new CouponItemBinding(component, view);
        // The empty coupon list layout maps to the generic NoDataBinding, not to a coupon-specific
        // class.
        if (layoutId == R.layout.view_coupon_list_no_data) return new NoDataBinding(component, view);
        if (layoutId == R.layout.fragment_check_in) return new CheckInBinding(component, view);
        if (layoutId == R.layout.view_check_in_banner) return new CheckInBannerBinding(component, view);
        if (layoutId == R.layout.view_linkage_required_banner) return new LinkageBannerBinding(component, view);
        if (layoutId == R.layout.fragment_re_agreement) return new ReAgreementBinding(component, view);
        if (layoutId == R.layout.fragment_required_linkage) return new FragmentRequiredLinkageBinding(component, view);
        if (layoutId == R.layout.view_drawer_tile) return new DrawerTileBinding(component, view);
        if (layoutId == R.layout.dialog_selectable) return new SelectableDialogBinding(component, view);
        if (layoutId == R.layout.fragment_store_search) return new FragmentStoreSearchBinding(component, view);
        if (layoutId == R.layout.fragment_store_search_option) return new FragmentStoreSearchOptionBinding(component, view);
        if (layoutId == R.layout.fragment_store_search_map) return new FragmentStoreSearchMapBinding(component, view);
        if (layoutId == R.layout.view_store_tile) return new ViewStoreTileBinding(component, view);
        if (layoutId == R.layout.view_item_search_result_tile) return new ViewItemSearchResultTileBinding(component, view);
        // Here the binding class is SearchResultView, and like the others it must take a component
        // and a root view.
        if (layoutId == R.layout.view_item_search_result_header) return new SearchResultView(component, view);
        if (layoutId == R.layout.fragment_favorite_list) return new FragmentFavoriteListBinding(component, view);
        if (layoutId == R.layout.view_favorite_tile) return new ViewFavoriteTileBinding(component, view);
        // A bound layout needs an entry above; without one, this returns null for it.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No bound layout has a <merge> root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Layout tags are only written by the data-binding compiler; these layouts carry none.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Every id gives null, because no BR field names are mapped.
        return null;
    }
}
