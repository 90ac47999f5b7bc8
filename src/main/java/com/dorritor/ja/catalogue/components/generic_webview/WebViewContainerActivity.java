package com.dorritor.ja.catalogue.components.generic_webview;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class WebViewContainerActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_view_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebViewFragment f = new WebViewFragment();
        passSchemeArgsToFragment(f);
        getNavigator().replaceFragmentInTab(R.id.mainContents, f);
    }

    @Override
    protected boolean isMenuItemAvailable(int menuItemId) {
        return menuItemId == 0 || menuItemId == 3;
    }

}
