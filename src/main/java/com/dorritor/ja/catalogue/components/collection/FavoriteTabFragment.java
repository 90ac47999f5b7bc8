/*
 * Configures the favorites tab on top of BaseTabFragment. It fixes the layout, tab id and tag,
 * screen name and menu id. Its title comes from a label key in the cached start configuration.
 */
package com.dorritor.ja.catalogue.components.collection;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

/**
 * お気に入りタブのフラグメント
 */
public class FavoriteTabFragment extends BaseTabFragment {

    @Nullable
    public static String getFavoriteTabLabel(){
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) {
            return null;
        }
        String resId = start.get("favorite_tab_label");
        return new BaseBindingResources().get(resId);
    }
    @Override
    public int getMenuResId() {
        return 3;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favorite_tab_container;
    }

    @Nullable
    @Override
    public String getTitle() {
        return getFavoriteTabLabel();
    }

    @Override
    protected String getTabId() {
        // Id and tag use the same string, and the screen name below is fixed.
        return "favorite_tab";
    }

    @Override
    protected String getTabTag() {
        return "favorite_tab";
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/wishlist/";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
