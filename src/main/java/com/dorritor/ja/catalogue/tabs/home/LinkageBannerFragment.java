/*
 * Shows a dismissable banner in the linkage banner container of a parent fragment's child fragment
 * manager. Static helpers show it by replacing the container's content and dismiss it by looking
 * it up in that container. Its action button sends the cached start linkage URL to the parent's
 * presenter. The close button, and any back-stack change in the parent's child manager, remove it
 * and notify a HomeTabFragment parent. The back-stack listener added in onActivityCreated is
 * removed in onDestroyView.
 */
package com.dorritor.ja.catalogue.tabs.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.databinding.LinkageBannerBinding;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public class LinkageBannerFragment extends Fragment {

    /**
     * Set in onCreateView and used in onActivityCreated to wire the two buttons.
     */
    private LinkageBannerBinding binding;
    /**
     * Kept so onDestroyView can remove exactly the listener that was added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static void dismissBanner(@NonNull FragmentManager fm) {
        // Only a LinkageBannerFragment in that container is dismissed; an empty container or any
        // other fragment is left as is.
        Fragment fragment = fm.findFragmentById(R.id.frameLayoutLinkageRequiredBannerContainer);
        if (fragment instanceof LinkageBannerFragment) {
            ((LinkageBannerFragment)fragment).dismiss();
        }
    }

    public static LinkageBannerFragment showBanner(@NonNull FragmentManager fm) {
        final LinkageBannerFragment banner = new LinkageBannerFragment();
        try {
            // Using replace means repeated calls swap in a new banner instead of stacking them. If
            // the commit throws IllegalStateException, for example after state is saved, it is
            // swallowed and the returned banner is simply never attached.
            fm.beginTransaction()
                    .replace(R.id.frameLayoutLinkageRequiredBannerContainer, banner)
                    .commit();
        } catch (IllegalStateException e) {
            /* no-op */
        }
        return banner;
    }

    private void openLinkageUrl() {
        final Fragment parent = getParentFragment();
        // The tap does nothing unless the parent is a BaseFragment.
        if (parent instanceof BaseFragment) {
            Start start = MobileAppModel.getInstance().getCachedStart();
            // Reads "start_linkage_url" from the cached start config, builds it with UrlBuilder
            // and passes the result to the parent presenter's handleUri.
            final WebSchemeHandler.UrlBuilder builder = new WebSchemeHandler.UrlBuilder(start.get("start_linkage_url"));
            ((BaseFragment) parent).getPresenter().handleUri(builder.build());
        }
    }

    public void dismiss() {
        final Fragment parent = getParentFragment();
        // Without a parent there is no child manager to remove the banner from.
        if (parent == null) {
            return;
        }

        // The removal is not added to the back stack, and the parent is notified right after the
        // commit is scheduled.
        parent.getChildFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
        // Only a HomeTabFragment parent is told, which stops its onResume from showing the banner
        // again.
        if (parent instanceof HomeTabFragment) {
            ((HomeTabFragment)parent).onLinkageBannerDismissed();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        binding.linkageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkageUrl();
            }
        });

        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any change to the parent's back stack, such as navigating within the tab, removes the
        // banner. The listener is removed with the banner's view.
        Fragment parent = getParentFragment();
        if (parent != null)
        parent.getChildFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment parent = getParentFragment();
        if (parent != null && backStackListener != null) {
            // Unregistering here ties the listener to the banner's view, so a removed banner stops
            // reacting to the parent's back stack.
            parent.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BaseBindingResources resources = new BaseBindingResources();

        // Inflated with attachToRoot false; the fragment manager attaches the root to the
        // container.
        binding = DataBindingUtil.inflate(inflater, R.layout.view_linkage_required_banner, container, false);
        binding.setMessage(resources.linkage_banner_text);
        binding.setButtonText(resources.linkage_banner_button_text);
        return binding.getRoot();
    }
}
