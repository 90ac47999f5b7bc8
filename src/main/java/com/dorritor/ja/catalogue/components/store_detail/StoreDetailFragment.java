/*
 * Builds the store detail screen as a scroll view holding a column with the name, the description
 * and five buttons, and hands each button to a StoreDetailController that owns its click
 * behaviour. The controller is kept as instance state and is created only when absent, using the
 * store number from the arguments. onActivityCreated asks the controller to load the detail, and
 * the load callback calls showDetail to fill the views. showDetail also runs at view creation, so
 * a controller that already holds data fills a recreated view at once. onResume asks the
 * controller to update the favourite icon through favoriteListener.
 */
package com.dorritor.ja.catalogue.components.store_detail;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.LoggingFragment;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.common.view.CommonScrollView;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.ja.catalogue.ui.navigation.NavigationState;

/**
 * The store detail screen of a store_detail link (argument store_no): the store's name, address,
 * hours and news, with the call, favourite, route and recruiting buttons that
 * {@link StoreDetailController} serves. Its view is built in code.
 */
public class StoreDetailFragment extends LoggingFragment {

    /**
     * When this field is already set at view creation, the controller is reused as it is and
     * setStoreNo is not called again.
     */
    @InstanceState
    private StoreDetailController controller;
    /**
     * Built with this fragment; permission results reach it only through
     * onRequestPermissionsResult below.
     */
    private final LocationPermission locationPermission = new LocationPermission(this);
    private TextView nameText;
    private TextView descriptionText;
    private Button recruitButton;
    private Button recruitRegionalButton;
    private Button favoriteButton;
    private CommonScrollView scrollView;

    private String getStoreNo() {
        // Returns null when there are no arguments or no scheme:store_no key.
        return getArguments() != null ? getArguments().getString("scheme:store_no") : null;
    }

    @NonNull
    @Override
    public String getScreenName() {
        // With no store number, the screen name reads "/store_detail/null/".
        return String.format("/store_detail/%s/", getStoreNo());
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final BaseBindingResources res = new BaseBindingResources();
        scrollView = new CommonScrollView(inflater.getContext(), null);
        scrollView.setBackgroundColor(Color.WHITE);
        final LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, used around the column and above and below the description; for
        // example, density 2.0 gives 32 px.
        final int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        scrollView.addView(column);
        nameText = new TextView(inflater.getContext());
        nameText.setTextSize(20);
        column.addView(nameText);
        descriptionText = new TextView(inflater.getContext());
        descriptionText.setPadding(0, padding, 0, padding);
        column.addView(descriptionText);
        final Button callButton = addButton(column, res.store_detail_call);
        favoriteButton = addButton(column, res.store_detail_favorite);
        final Button routeButton = addButton(column, res.store_detail_route);
        recruitButton = addButton(column, res.store_detail_recruit);
        recruitRegionalButton = addButton(column, res.store_detail_recruit_regional);

        // Only a new controller receives the store number, so a reused one keeps the number it
        // already has.
        if (controller == null) {
            controller = new StoreDetailController();
            controller.setStoreNo(getStoreNo());
        }
        // Listeners are attached on every view creation because the buttons are new each time.
        controller.setOnCallPhoneButtonClickListener(callButton, getPresenter());
        controller.setOnFavoriteButtonClickListener(favoriteButton, favoriteListener);
        controller.setOnSeeRouteButtonClickListener(routeButton, getPresenter(), locationPermission);
        controller.setOnRecruitRegularButtonClickListener(recruitButton, getPresenter());
        controller.setOnRecruitRegionalButtonClickListener(recruitRegionalButton, getPresenter());
        controller.setOnScrollChangeListener(scrollView);
        // Fills the views at once when data is already loaded; otherwise showDetail returns early
        // and the load callback fills them later.
        showDetail();
        return scrollView;
    }

    private Button addButton(@NonNull LinearLayout column, String label) {
        final Button button = new Button(column.getContext());
        button.setText(label);
        column.addView(button);
        return button;
    }

    /**
     * This field is initialised before createContentView runs, so it is ready when passed to the
     * controller. It does nothing until favoriteButton exists.
     */
    private final StoreDetailController.FavoriteListener favoriteListener = new StoreDetailController.FavoriteListener() {
        @Override
        public void onFavoriteChecked(boolean isFavorite) {
            if (favoriteButton != null) {
                // Only the start drawable is set; the zeros leave the top, end and bottom
                // positions empty.
                favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
                        isFavorite ? R.drawable.heart_on : R.drawable.store_details_heart_inactive, 0, 0, 0);
            }
        }
    };

    /** Fills the views from the loaded detail; the recruiting buttons show only with their links. */
    private void showDetail() {
        final StoreDetailData data = controller.getStoreDetailData();
        // Returns without effect when no data is loaded, the views are not built yet, or the
        // fragment is no longer added, which also covers a load callback that arrives after the
        // fragment has left.
        if (data == null || nameText == null || !isAdded()) {
            return;
        }
        nameText.setText(data.getStoreName());
        descriptionText.setText(data.getDescription());
        // TextUtils.isEmpty treats null and "" alike, so either value hides the button.
        recruitButton.setVisibility(TextUtils.isEmpty(data.getRecruitLink()) ? View.GONE : View.VISIBLE);
        recruitRegionalButton.setVisibility(TextUtils.isEmpty(data.getRecruitLinkRegional()) ? View.GONE : View.VISIBLE);
        getController().setTitle(data.getStoreName(), NavigationState.TitleStatus.DEMANDED);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts only after the view and its fields exist, so showDetail in the callback
        // has views to fill.
        controller.getStoreDetail(new StoreDetailController.StoreDetailLoadedListener() {
            @Override
            public void onLoaded() {
                showDetail();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the favourite icon is checked again each time the screen
        // returns to the foreground.
        controller.turnOnIfStoreIsFavorite(favoriteListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the LocationPermission handed to the route button's listener receive the
        // user's answer.
        locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
