/*
 * Renders the store layout as a vertical stack of tiles, one for each result that has a label
 * detail, and keeps it in sync with MobileAppModel through an observer. Tapping a tile records an
 * analytics tap and hands its link to the transition manager. For result type 10, the tap first
 * saves the location-permission state in preferences and may request the permission; every
 * permission outcome still opens the link.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.view.ItemTileView;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;
import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.StoreLayout;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.catalogue.presentation.TransitionManager;

public class StoreLayoutPresenter {

    private final TransitionManager host;
    private final LocationPermission locationHelper;
    private final LinearLayout container;

    /**
     * Reposts to the main looper so the tiles are rebuilt on the UI thread, whatever thread
     * delivers the change.
     */
    private ApiObserver<StoreLayout> storeLayoutObserver = new ApiObserver<StoreLayout>() {
        @Override
        public void onChanged(final StoreLayout value) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLayout(value);
                }
            });
        }
    };

    public StoreLayoutPresenter(@NonNull TransitionManager host, @NonNull LocationPermission locationHelper, @NonNull LinearLayout container) {
        this.host = host;
        this.locationHelper = locationHelper;
        this.container = container;
    }

    public void registerObserver() {
        MobileAppModel.getInstance().registerStoreLayoutObserver(storeLayoutObserver);
    }

    public void unregisterObserver() {
        MobileAppModel.getInstance().unregisterStoreLayoutObserver(storeLayoutObserver);
    }

    public void showLayout(@Nullable StoreLayout storeLayout) {
        // Old tiles are removed first, so a null layout leaves the container empty.
        container.removeAllViews();

        if (storeLayout == null) {
            return;
        }

        for (final StoreLayout.Result result : storeLayout.results) {

            // Only the first label detail is used; a result with an empty label_detail array
            // gets no tile.
            if (result.label_detail.length == 0) {
                continue;
            }
            ItemTileView itemTileView = new ItemTileView(container.getContext());

            final StoreLayout.Result.LabelDetail detail = result.label_detail[0];
            itemTileView.setGravity(Gravity.CENTER);
            itemTileView.setText(detail.name);

            // Tiles with an empty image path keep their icon view unloaded.
            if (!TextUtils.isEmpty(detail.img_path)) {
                ImageLoader.getInstance().load(detail.img_path, itemTileView.getIconImageView());
            }

            // Only tiles with a non-empty link get a click listener; the others cannot be clicked.
            if (!TextUtils.isEmpty(detail.link)) {
                final Uri uri = new WebSchemeHandler.UrlBuilder(detail.link).build();
                // The raw link string is also used as the analytics label.
                final String label = detail.link;
                itemTileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For type 10 the current grant is saved first. The permission is
                        // requested only when it is not granted and no rationale is due. Granted,
                        // or not granted with a rationale due, opens the link at once.
                        if (result.type == 10) {
                            boolean granted = locationHelper.isGranted();
                            boolean showRationale = locationHelper.shouldShowRationale();
                            final AppPreferences preferences = new AppPreferences(MainApplication.getInstance());
                            preferences.edit().putBoolean("settings.gps_enabled", granted)
                                    .apply();
                            if (!showRationale && !granted) {
                                requestLocationThenOpen(uri, label);
                                return;
                            }
                        }
                        openUri(uri, label);
                    }
                });
            }

            // Only arrow_flg 1 shows the arrow; any other value hides it.
            itemTileView.setArrowVisible(result.arrow_flg == 1 ? View.VISIBLE : View.GONE);
            StoreLayout.Result.Color color = result.background_color;
            // Color.rgb takes each channel as 0 to 255.
            itemTileView.setBackgroundColor(Color.rgb(color.R, color.G, color.B));

            container.addView(itemTileView);
        }
    }

    /**
     * The listener is set before the request so that every outcome is caught. Each outcome saves
     * the result and opens the link, and only a grant also starts location updates.
     */
    private void requestLocationThenOpen(final Uri uri, final String label) {
        final AppPreferences preferences = new AppPreferences(MainApplication.getInstance());
        locationHelper.setListener(new LocationPermission.LocationPermissionListener() {
            @Override
            public void onDenied() {
                preferences.edit().putBoolean("settings.gps_enabled", false)
                        .apply();
                openUri(uri, label);
            }

            @Override
            public void onAutoDenied() {
                preferences.edit().putBoolean("settings.gps_enabled", false)
                        .apply();
                openUri(uri, label);
            }

            @Override
            public void onPermanentlyDenied() {
                preferences.edit().putBoolean("settings.gps_enabled", false)
                        .apply();
                openUri(uri, label);
            }

            @Override
            public void onGranted() {
                preferences.edit().putBoolean("settings.gps_enabled", true)
                        .apply();
                GeolocationController.getInstance().startLocationUpdates();
                openUri(uri, label);
            }
        });
        // new Handler() binds to the calling thread's looper, here the click thread, and the
        // request is made 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locationHelper.requestPermissions();
            }
        }, 500);
    }

    private void openUri(Uri uri, String inPageLabel) {
        // The tap is recorded under the "/brand/" page before navigation is handed to the host.
        new GoogleAnalyticsTracker().trackTap(inPageLabel, "/brand/", false);
        host.handleUri(uri);
    }
}
