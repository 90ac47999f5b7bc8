/*
 * Shows the settings screen as a pager page. onCreateView inflates a data-bound container.
 * onActivityCreated then sets up a presenter and hands it that view's container and scroll view,
 * the transition manager, a GPS dialog helper, the location-permission object and the cached
 * settings layout to render. After that, the presenter is driven by page selection, start and
 * stop, and back-stack changes, which it receives only while the fragment is resumed.
 */
package com.dorritor.app.catalogue.components.axes.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.dialogs.GpsPermissionHelper;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;
import com.dorritor.ja.catalogue.databinding.FragmentSettingsContainerBinding;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.permission.LocationPermission;

public class SettingsFragment extends PageFragment
        implements NavigationController.TabChangeListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Created with the fragment and shared by the GPS helper and the presenter, so permission
     * results forwarded in onRequestPermissionsResult reach the same object both use.
     */
    private LocationPermission locationPermissionManager = new LocationPermission(this);
    private GpsPermissionHelper gpsDialogHelper;

    @InstanceState
    private SettingsPresenter presenter;
    private FragmentSettingsContainerBinding binding;

    @Override
    public void onPageSelected(@NonNull Bundle args) {
        super.onPageSelected(args);

        // The presenter is only assigned in onActivityCreated, so this assumes that method has
        // already run; otherwise the call fails on null.
        presenter.onPageSelected();

        new GoogleAnalyticsTracker(this).trackTap("/membership/settings/", "/membership/", true);
    }

    @NonNull
    public SettingsPresenter createPresenter() {
        return new SettingsPresenter(getContext());
    }

    public BaseLayoutObject getSettingsLayout() {
        return MobileAppModel.getInstance().getCachedSettingsLayout();
    }

    @Override
    public @NonNull String getScreenName() {
        return "settings";
    }

    @Override
    @Nullable
    public String getTitle() {
        return new BaseBindingResources().nav_settings;
    }

    @Override
    public Bundle getExtras() {
        Bundle args = new Bundle();
        // The screen name is the app path constant followed by the settings path constant.
        args.putString(Constants.screenNameKey, Constants.appPath + Constants.settingsPath);
        args.putString(Constants.pageGroupKey, Constants.membershipName);
        return args;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The null checks keep an existing presenter or helper instead of replacing it, so later
        // calls reuse the same instances.
        if (null == presenter) presenter = createPresenter();
        if (null == gpsDialogHelper)
            gpsDialogHelper = new GpsPermissionHelper(((BaseActivity) getActivity()), locationPermissionManager, getTransitionManager());

        presenter.setTransitionManager(getTransitionManager());
        // The binding is assigned in onCreateView, which runs before onActivityCreated, so its
        // container and scroll view already exist here.
        presenter.setContainer(binding.container);
        presenter.setOnScrollListener(binding.scrollView);
        presenter.setGpsDialogHelper(gpsDialogHelper);

        presenter.setLocationPermissionManager(locationPermissionManager);
        presenter.setupSettingsLayout(getSettingsLayout());
    }

    @Override
    public void onBackStackChanged() {
        // Called only between onResume and onPause, because the listener is registered and removed
        // in those two methods.
        presenter.executeLinkageSettingUpdater();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_container, container, false);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so back-stack changes while the fragment is
        // paused never reach the presenter.
        getTransitionManager().removeBackStackListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        locationPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        getTransitionManager().addBackStackListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }
}
