package com.dorritor.app.catalogue.components.axes.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.components.common.view.CommonComplexTileView;
import com.dorritor.ja.catalogue.components.common.view.CommonScrollView;
import com.dorritor.ja.catalogue.dialogs.GpsPermissionHelper;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.permission.LocationPermission;

/**
 * The settings screen's presenter: one tile per row of the settings layout, whose tap opens the
 * row's link. It keeps the scroll position across re-creation of the screen's view; the screen keeps
 * the presenter itself (not serializable: kept in memory).
 */
public class CouponViewModel {

    @NonNull
    private final Context context;
    @Nullable
    private TransitionManager transitionManager;
    @Nullable
    private ViewGroup container;
    @Nullable
    private CommonScrollView scrollView;
    @Nullable
    private GpsPermissionHelper gpsDialogHelper;
    @Nullable
    private LocationPermission locationPermission;
    @Nullable
    private BaseLayoutObject layout;
    private int scrollY;

    public CouponViewModel(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Shows the rows again when the page is selected. */
    void onPageSelected() {
        render();
    }

    void setTransitionManager(TransitionManager transitionManager) {
        this.transitionManager = transitionManager;
    }

    void setContainer(ViewGroup container) {
        this.container = container;
    }

    /** Records the scroll position of the screen. */
    void setOnScrollListener(CommonScrollView scrollView) {
        this.scrollView = scrollView;
        scrollView.setOnScrollChangeListener(new CommonScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(@NonNull CommonScrollView view, int left, int top, int oldLeft, int oldTop) {
                scrollY = top;
            }
        });
    }

    void setGpsDialogHelper(GpsPermissionHelper gpsDialogHelper) {
        this.gpsDialogHelper = gpsDialogHelper;
    }

    void setLocationPermissionManager(LocationPermission locationPermission) {
        this.locationPermission = locationPermission;
    }

    /** Builds the rows from the settings layout; null leaves the screen empty. */
    void setupSettingsLayout(@Nullable BaseLayoutObject layout) {
        this.layout = layout;
        render();
    }

    /** Rebuilds the rows, so the ones that depend on the account linkage show its current state. */
    void executeLinkageSettingUpdater() {
        render();
    }

    /** Takes the latest cached settings layout while the screen is shown. */
    void onStart() {
        final BaseLayoutObject cached = MobileAppModel.getInstance().getCachedSettingsLayout();
        if (cached != null && cached != layout) {
            setupSettingsLayout(cached);
        }
    }

    void onStop() {
    }

    private void render() {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        if (layout == null || layout.results == null) {
            return;
        }
        final BaseBindingResources resources = new BaseBindingResources();
        for (BaseLayoutObject.Result result : layout.results) {
            if (result.label_detail == null || result.label_detail.length == 0) {
                continue;
            }
            final BaseLayoutObject.Result.LabelDetail label = result.label_detail[0];
            final String text = resources.get(label.name);
            final CommonComplexTileView tile = new CommonComplexTileView(container.getContext());
            CommonComplexTileView.bindTextAndIconVisibility(tile, text != null ? text : String.valueOf(label.name), true);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (transitionManager != null && label.link != null && !label.link.isEmpty()) {
                        transitionManager.handleUri(new WebSchemeHandler.UrlBuilder(label.link).build());
                    }
                }
            });
            container.addView(tile);
        }
        if (scrollView != null) {
            final CommonScrollView view = scrollView;
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.scrollTo(0, scrollY);
                }
            });
        }
    }
}
