/*
 * Builds and rebuilds the settings list inside a container view and keeps its two switches in step
 * with the server and the stored preferences. Setup calls supply the container, scroll view,
 * transition manager and location helper before rows can appear. Every rebuild goes through
 * render, which any later setup call, page selection or location answer can trigger. onStart and
 * onStop bracket the time when server replies may move the push switch. The fields started and
 * scrollY hold the state that is shared across rebuilds.
 */
package com.dorritor.app.catalogue.components.axes.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.view.CommonComplexTileView;
import com.dorritor.ja.catalogue.components.common.view.CommonScrollView;
import com.dorritor.ja.catalogue.components.common.view.CommonSwitchTileView;
import com.dorritor.ja.catalogue.dialogs.GpsPermissionHelper;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.message.NotificationSettings;
import com.dorritor.ja.catalogue.models.api.mobileapp.BaseLayoutObject;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.permission.LocationPermission;

/**
 * The settings screen's presenter. It shows a push switch (read from and written to the server
 * through MessageModel), a location switch (GpsPermissionHelper, preference settings.gps_enabled),
 * the rows of the settings layout, the account rows of the account settings layout and, for an
 * unlinked member, a row that opens the linkage page. Tapping a row opens its link. The screen
 * keeps the presenter itself (not serializable: kept in memory).
 */
public class SettingsPresenter {

    /**
     * The application context when there is one; it is used for preferences and permission checks,
     * while views are built from the container's context.
     */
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
    /**
     * Replaced on every render, so it always points at the switch currently shown.
     */
    @Nullable
    private CommonSwitchTileView pushSwitch;
    @Nullable
    private CommonSwitchTileView locationSwitch;
    /**
     * Set by onStart and cleared by onStop; showPushSetting ignores server replies that arrive
     * while this is false.
     */
    private boolean started;
    /**
     * Updated on every scroll and reapplied after each render, so rebuilding the rows does not
     * jump the list back to the top.
     */
    private int scrollY;

    /** The user's push switch changes, written to the server. */
    private final CompoundButton.OnCheckedChangeListener pushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch is not reverted here; both callbacks re-read MessageModel's state through
            // showPushSetting, so the switch ends up showing whatever the model holds afterwards.
            MessageModel.getInstance().updateNotificationSetting(isChecked, new ApiCallback<NotificationSettings>() {
                @Override
                public void onSuccess(@NonNull NotificationSettings body) {
                    showPushSetting();
                }

                @Override
                public void onError(int statusCode, @Nullable NotificationSettings body) {
                    // MessageModel keeps the state the failed request leaves.
                    showPushSetting();
                }
            });
        }
    };

    /** On asks for location (dialog and permission); off stores the setting as off. */
    private final CompoundButton.OnCheckedChangeListener locationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch is left checked while the request runs; the helper's answer calls render,
            // which sets it again from the stored preference and the granted permission.
            if (isChecked) {
                // If a request is already running, a second tap does nothing.
                if (gpsDialogHelper != null && !gpsDialogHelper.isRequesting()) {
                    gpsDialogHelper.requestGps();
                }
            } else {
                // Turning the switch off only stores the preference and does not rebuild the rows.
                new AppPreferences(context).edit().putBoolean("settings.gps_enabled", false).apply();
            }
        }
    };

    public SettingsPresenter(@NonNull Context context) {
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
        // Any answer to the GPS request rebuilds the rows, so the location switch shows the new
        // result.
        gpsDialogHelper.setAnswerListener(this::render);
    }

    void setLocationPermissionManager(LocationPermission locationPermission) {
        this.locationPermission = locationPermission;
    }

    /** Builds the rows from the settings layout; null leaves only the switches and account rows. */
    void setupSettingsLayout(@Nullable BaseLayoutObject layout) {
        this.layout = layout;
        render();
    }

    /** Rebuilds the rows, so the linkage row follows the stored account linkage. */
    void executeLinkageSettingUpdater() {
        render();
    }

    /** Reads the push setting from the server while the screen is shown. */
    void onStart() {
        // This is set before the request, so the reply can update the switch.
        started = true;
        final BaseLayoutObject cached = MobileAppModel.getInstance().getCachedSettingsLayout();
        // The comparison is by reference: the same cached object already shown causes no second
        // render, and a null cache keeps the current layout.
        if (cached != null && cached != layout) {
            setupSettingsLayout(cached);
        }
        MessageModel.getInstance().readNotificationSetting(new ApiCallback<NotificationSettings>() {
            @Override
            public void onSuccess(@NonNull NotificationSettings body) {
                showPushSetting();
            }
        });
    }

    void onStop() {
        started = false;
    }

    /** Sets the push switch to MessageModel's last known state without writing it back. */
    private void showPushSetting() {
        if (pushSwitch == null || !started) {
            return;
        }
        // Detaching the listener first stops setChecked from firing pushListener, which would
        // write the shown state back to the server.
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setChecked(MessageModel.getInstance().isPushSettingEnabled());
        pushSwitch.setOnCheckedChangeListener(pushListener);
    }

    private void render() {
        // Before setContainer has been called nothing is built, and the layout passed in waits for
        // the next render.
        if (container == null) {
            return;
        }
        // All rows are discarded and recreated, so listeners on old views cannot fire after a
        // rebuild.
        container.removeAllViews();
        final BaseBindingResources resources = new BaseBindingResources();
        final Context viewContext = container.getContext();

        pushSwitch = new CommonSwitchTileView(viewContext);
        pushSwitch.setText(text(resources, "settings_push_notification"));
        pushSwitch.setChecked(MessageModel.getInstance().isPushSettingEnabled());
        pushSwitch.setOnCheckedChangeListener(pushListener);
        container.addView(pushSwitch);

        locationSwitch = new CommonSwitchTileView(viewContext);
        locationSwitch.setText(text(resources, "settings_location"));
        // The switch is on only when both hold; for example, a stored true with the permission
        // since revoked shows off.
        locationSwitch.setChecked(new AppPreferences(context).getBoolean("settings.gps_enabled", false)
                && LocationPermission.isLocationGranted(context));
        locationSwitch.setOnCheckedChangeListener(locationListener);
        container.addView(locationSwitch);

        // The order is fixed: the two switches, then the settings rows, then the account rows,
        // then the linkage row.
        addRows(resources, layout);
        addRows(resources, MobileAppModel.getInstance().getCachedAccountSettingsLayout());

        final Start start = MobileAppModel.getInstance().getCachedStart();
        // The linkage row appears only while no linkage is stored and the start data carries a
        // non-empty start_linkage_url.
        if (new AppPreferences(context).getLinkage() == null && start != null
                && !TextUtils.isEmpty(start.get("start_linkage_url"))) {
            addTile(text(resources, "linkage_required_button_text"), start.get("start_linkage_url"));
        }

        if (scrollView != null) {
            final CommonScrollView view = scrollView;
            // The scroll is posted so that it runs after the new rows have been laid out.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.scrollTo(0, scrollY);
                }
            });
        }
    }

    private void addRows(@NonNull BaseBindingResources resources, @Nullable BaseLayoutObject rows) {
        if (rows == null || rows.results == null) {
            return;
        }
        for (BaseLayoutObject.Result result : rows.results) {
            // Results without label details are skipped; only the first label of each result
            // becomes a row.
            if (result.label_detail == null || result.label_detail.length == 0) {
                continue;
            }
            final BaseLayoutObject.Result.LabelDetail label = result.label_detail[0];
            addTile(text(resources, label.name), label.link);
        }
    }

    private void addTile(@NonNull String text, @Nullable final String link) {
        // The container must be set, which render ensures before calling this.
        final CommonComplexTileView tile = new CommonComplexTileView(container.getContext());
        CommonComplexTileView.bindTextAndIconVisibility(tile, text, true);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing when the link is empty or no transition manager has been set.
                if (transitionManager != null && !TextUtils.isEmpty(link)) {
                    transitionManager.handleUri(new WebSchemeHandler.UrlBuilder(link).build());
                }
            }
        });
        container.addView(tile);
    }

    /** The localised text for key, or the key itself. */
    @NonNull
    private static String text(@NonNull BaseBindingResources resources, @Nullable String key) {
        final String text = resources.get(key);
        // A key with no text is shown as itself; a null key yields the string "null", because get
        // returns null for it.
        return text != null ? text : String.valueOf(key);
    }
}
