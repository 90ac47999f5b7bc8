package com.dorritor.ja.catalogue.components.check_in;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.databinding.CheckInBannerBinding;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public class CheckInBannerFragment extends Fragment {
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private CheckInBannerBinding binding;
    private StoreList.Result.Store[] stores;
    /**
     * The last height reported to the parent; layout passes that leave it unchanged send nothing.
     */
    private int lastHeight;
    /** Added to the parent's child manager in onActivityCreated, removed with the view. */
    private FragmentManager.OnBackStackChangedListener backStackListener;
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout callbacks can arrive after the view is gone, and these are ignored.
            View view = getView();
            if (view == null) {
                return;
            }
            int height = view.getHeight();
            if (lastHeight != height) {
                lastHeight = height;
                notifyParentHeight();
            }
        }
    };

    /**
     * Read lazily from the arguments and cached; this needs the arguments Bundle that show sets,
     * or getArguments() is null.
     */
    private StoreList.Result.Store[] getStores() {
        if (stores == null) {
            stores = (StoreList.Result.Store[]) getArguments().getSerializable("stores");
        }
        return stores;
    }

    public static void dismissBanner(@NonNull FragmentManager fragmentManager) {
        // Does nothing when the container is empty or holds some other fragment.
        Fragment fragment = fragmentManager.findFragmentById(R.id.frameLayoutCheckInBannerContainer);
        if (!(fragment instanceof CheckInBannerFragment)) {
            return;
        }
        CheckInBannerFragment bannerFragment = (CheckInBannerFragment) fragment;
        bannerFragment.dismiss();
    }

    private void notifyParentHeight() {
        Fragment parentFragment = getParentFragment();
        // The parent is told only while it has a view, since it has nothing to resize otherwise.
        if (parentFragment == null || parentFragment.getView() == null) {
            return;
        }
        if (parentFragment instanceof HeightListener) {
            ((HeightListener) parentFragment).onHeightChanged(lastHeight);
        }
    }

    public static CheckInBannerFragment show(@NonNull FragmentManager fragmentManager, @NonNull StoreList.Result.Store[] stores) {
        CheckInBannerFragment fragment = new CheckInBannerFragment();
        Bundle args = new Bundle();
        args.putSerializable("stores", stores);
        fragment.setArguments(args);

        // A commit that throws IllegalStateException, for example after state was saved, is
        // swallowed, so the returned fragment may never be attached.
        try {
            fragmentManager.beginTransaction()
                .replace(R.id.frameLayoutCheckInBannerContainer, fragment)
                .commit();
        } catch (IllegalStateException e) {
            // NOP
        }
        return fragment;
    }

    /**
     * Nothing happens unless the parent is a BaseFragment, because its presenter performs the
     * navigation.
     */
    private void checkIn() {
        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof BaseFragment)) {
            return;
        }
        TransitionManager transitionManager = ((BaseFragment) parentFragment).getPresenter();

        WebSchemeHandler.UrlBuilder urlBuilder;
        if (getStores().length == 1) {
            urlBuilder = new WebSchemeHandler.UrlBuilder("shopapp://checkin");
            CheckInStore.createFrom(getStores()[0]).addQueryTo(urlBuilder);
        } else {
            // Store ids 12 and 34 give the store_no value "12,34"; the comma is added only before
            // the second and later ids.
            String storeNo = "";
            for (StoreList.Result.Store store : getStores()) {
                if (storeNo.length() != 0) {
                    storeNo += ",";
                }
                storeNo += store.store_id;
            }
            urlBuilder = new WebSchemeHandler.UrlBuilder("shopapp://storelocator");
            urlBuilder.appendParam("store_no", storeNo);
        }
        // Both URI forms request a push transition.
        urlBuilder.appendParam("transition", "push");
        transitionManager.handleUri(urlBuilder.build());
    }

    /**
     * Does nothing without a parent, and in that case the layout listener also stays registered.
     */
    public void dismiss() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            return;
        }

        // remove global layout state listener
        View view = getView();
        if (view != null) {
            // Removing the listener first stops a later layout pass from overwriting the 0 height
            // sent below with the real height again.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        // notification of height change
        lastHeight = 0;
        notifyParentHeight();

        // dismiss fragment
        parentFragment.getChildFragmentManager()
            .beginTransaction()
            .remove(this)
            .commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set message
        String storeMessage = getStores().length == 1 ?
            String.format(new BaseBindingResources().store_checkin_confirm_single, getStores()[0].store_name.toString()) :
            new BaseBindingResources().store_checkin_confirm_multi;
        binding.setMessage(storeMessage);

        // set click listener
        binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GoogleAnalyticsTracker().trackTap("checkin_cancel", "/shop/", false);
                dismiss();
            }
        });
        binding.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GoogleAnalyticsTracker().trackTap("checkin_ok", "/shop/", false);
                dismiss();
                // checkIn still finds the parent here because the removal committed by dismiss
                // runs later.
                checkIn();
            }
        });

        // track impression
        String[] resultIds = new String[getStores().length];
        for (int i = 0; i < getStores().length; i++) {
            StoreList.Result.Store store = getStores()[i];
            resultIds[i] = String.valueOf(store.store_id);
        }
        String trackTitle = String.format("checkin(%s)", TextUtils.join(",", resultIds));
        new GoogleAnalyticsTracker()
            .trackImpression(trackTitle, "/shop/");

        // setup viewTreeObserver after recording impression
        View view = getView();
        if (view == null) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // dismiss on back key
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // The view must be focusable and hold focus to receive the back key events handled above.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // setup to dismiss when going backward
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // Any back-stack change in the parent's child manager dismisses the banner, so it does
            // not outlive the screen it was shown on.
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    dismiss();
                }
            };
            parentFragment.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void onDestroyView() {
        // Only the back-stack listener is removed here; the layout listener is removed by dismiss.
        super.onDestroyView();
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && backStackListener != null) {
            parentFragment.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BaseBindingResources resources = new BaseBindingResources();
        // The binding must exist before onActivityCreated, which sets the message and button
        // listeners on it.
        binding = DataBindingUtil.inflate(inflater, R.layout.view_check_in_banner, container, false);
        binding.setOkText(resources.message_ok);
        binding.setCancelText(resources.message_cancel);
        return binding.getRoot();
    }
}
