/*
 * Shows one WebViewFragment as a standalone screen and hands it the scheme arguments. The reload
 * item and the back key go to that fragment before the default handling runs.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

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
        // Only items 0 and 3 are offered; item 3 is the reload handled below.
        return menuItemId == 0 || menuItemId == 3;
    }

    /** Item 3 reloads the page (the failed one when the offline page shows). */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 3 && currentScreen() instanceof WebViewFragment) {
            ((WebViewFragment) currentScreen()).reloadCurrentPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back goes back in the page first, as on the tabs and the login screen. */
    @Override
    public void onBackPressed() {
        // Default back handling runs only when the current screen is not a WebViewFragment or the
        // fragment reports that it did not consume the back press.
        if (!(currentScreen() instanceof WebViewFragment)
                || !((WebViewFragment) currentScreen()).canGoBackInWebView()) {
            super.onBackPressed();
        }
    }

}
