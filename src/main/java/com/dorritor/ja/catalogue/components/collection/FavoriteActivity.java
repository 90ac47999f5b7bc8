/*
 * Shows the favorites tab as its own screen. onCreate builds a FavoriteTabFragment and gives it
 * the intent's extras plus an optional menu index from the cached start configuration, then places
 * it in the main content area. The tab fragment registers itself through registerFragment, and
 * currentScreen falls back to it when the base class reports none.
 */
package com.dorritor.ja.catalogue.components.collection;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.helpers.tabs.FragmentRegistrar;
import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

import java.lang.ref.WeakReference;

/**
 * お気に入りタブ遷移
 */
public class FavoriteActivity extends BaseActivity implements FragmentRegistrar {

    /**
     * Weak so this activity does not keep the fragment reachable; once it is collected, get()
     * returns null and currentScreen gives null.
     */
    private WeakReference<BaseTabFragment> hostRef;

    @Override
    public void registerFragment(@NonNull final String tabId, @NonNull final BaseTabFragment host) {
        // Only the most recent host is kept; tabId is not used.
        hostRef = new WeakReference<>(host);
    }

    @Nullable
    @Override
    protected BaseFragment currentScreen() {
        BaseFragment fragment = super.currentScreen();
        if (fragment == null && hostRef != null) {
            fragment = hostRef.get();
        }
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    protected boolean isMenuItemAvailable(final int position) {
        return (position == 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Start start = MobileAppModel.getInstance().getCachedStart();
        String favoriteTabUrl = null;

        if (start != null) {
            favoriteTabUrl = start.get("favorite_tab_url");
        }

        Fragment fragment = new FavoriteTabFragment();
        // When extras exist that same bundle becomes the fragment's arguments, so the menu value
        // is written into it.
        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (favoriteTabUrl != null) {
            Uri favoriteUri = Uri.parse(favoriteTabUrl);
            if (favoriteUri != null) {
                // Example: a URL with ?menu=2 stores 2 under "menu"; a missing or non-numeric
                // value makes parseInt throw NumberFormatException, which is ignored, leaving any
                // menu value from the extras in place.
                String menu = favoriteUri.getQueryParameter("menu");
                try {
                    args.putInt("menu", Integer.parseInt(menu));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        fragment.setArguments(args);

        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }
}
