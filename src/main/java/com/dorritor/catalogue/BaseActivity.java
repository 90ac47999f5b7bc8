/*
 * Serves as the shared base of the app's activities: onCreate creates the TransitionManager that
 * every navigation call uses, restores annotated fields, sets the subclass layout and adopts its
 * toolbar. On each resume the activity registers itself with the application's startup sequence as
 * router, agreement gate owner and listener, and on pause it unregisters. Stage callbacks are
 * moved to the UI thread. Menu items come from a fixed id list filtered by the subclass.
 * Permission and modal results are forwarded to the location helper and to local broadcast.
 */
package com.dorritor.catalogue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AutoStateHelper;
import com.dorritor.ja.catalogue.dialogs.GpsPermissionHelper;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.dorritor.catalogue.presentation.NavigationHost;
import com.dorritor.catalogue.presentation.TransitionManager;

/**
 * Base of every screen activity: holds the layout of getLayoutResId() with its toolbar, owns the
 * activity's TransitionManager, builds the numeric options menu, saves annotated fields and
 * drives the startup sequence (stage changes reach finishOnCloseAction on the UI thread).
 */
public abstract class BaseActivity extends AppCompatActivity
        implements NavigationHost, StartupManager.StartupListener {

    /** Menu item ids offered by the screens; isMenuItemAvailable picks the ones shown. */
    private static final int[] MENU_ITEM_IDS = {0, 1, 3, 5, 6, 100, 101};
    /** After this long in the background the contents are reloaded on return. */
    private static final long RELOAD_AFTER_BACKGROUND_MS = 60L * 60L * 1000L;

    /** Link to open once the screen is ready; set from the launching intent's data. */
    @Nullable
    protected volatile Uri pendingUri;

    private TransitionManager navigator;
    /** Asks for location through the start-up sequence's agreement gate while this screen runs it. */
    @Nullable
    private LocationPermission locationPermission;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @LayoutRes
    protected abstract int getLayoutResId();

    protected abstract boolean isMenuItemAvailable(int itemId);

    protected boolean isMenuEnabled(int itemId) {
        return true;
    }

    /** Called on the UI thread with each startup stage; 3 is the final stage. */
    protected void finishOnCloseAction(int closeAction) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigator is created first because restored fields, the toolbar binding and the back
        // stack listener all go through it.
        navigator = new TransitionManager(this, getSupportFragmentManager());
        AutoStateHelper.restoreState(this, savedInstanceState);
        // The layout must be set before applyToolbar, which looks the toolbar up by id.
        setContentView(getLayoutResId());
        applyToolbar();
        backStackListener = createBackStackListener();
        navigator.addBackStackListener(backStackListener);
        // The raw data of the launching intent; null when the intent carries none.
        pendingUri = getIntent().getData();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        AutoStateHelper.saveState(this, outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigator.showUnshownDialogs();
        // Re-added on every resume, so the current stage is delivered again and MainActivity can
        // walk its launch gates after each gate screen returns.
        StartupManager startup = MainApplication.getInstance().getStartupSequence();
        startup.setRouter(this);
        // A new LocationPermission is created on each resume; onRequestPermissionsResult forwards
        // results to this latest one.
        locationPermission = new LocationPermission(this);
        startup.setAgreementGate(new GpsPermissionHelper(this, locationPermission, navigator));
        startup.addListener(this);
        startup.start();
    }

    @Override
    protected void onPause() {
        // Stages reached while paused are not delivered; they are delivered again when onResume
        // re-adds the listener.
        MainApplication.getInstance().getStartupSequence().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        MainApplication.getInstance().onActivityPostResumed(this);
    }

    @Override
    protected void onDestroy() {
        MainApplication.getInstance().getStartupSequence().removeListener(this);
        if (navigator != null) {
            if (backStackListener != null) {
                navigator.removeBackStackListener(backStackListener);
            }
            navigator.releaseController();
        }
        super.onDestroy();
    }

    @Override
    public void onStageChanged(final int stage) {
        // Stage callbacks may come from any thread; a stage arriving while the activity is
        // finishing is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finishOnCloseAction(stage);
                }
            }
        });
    }

    /**
     * Modal screens finish with result code 102 and the result key as the intent's action; the
     * result is passed on as a local broadcast to the screens waiting for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 102 && data != null && data.getAction() != null) {
            // The result intent is broadcast as it is, so its action is what receivers match; a
            // result without an action is not broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (locationPermission != null) {
            locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The navigator pops its own back stack first, and the default back behaviour runs only
        // when it reports nothing to go back to.
        if (!getNavigator().goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        for (int i = 0; i < MENU_ITEM_IDS.length; i++) {
            int id = MENU_ITEM_IDS[i];
            if (!isMenuItemAvailable(id)) continue;
            // The array index is used as the menu order, so items keep the array's order, and
            // every item shown is forced into the action bar.
            MenuItem item = menu.add(Menu.NONE, id, i, getMenuItemTitle(id));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int id : MENU_ITEM_IDS) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                // Only ids that were added are found; the rest return null and are skipped.
                item.setEnabled(isMenuEnabled(id));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Item 0 closes a modal screen; the others are handled by the subclass or its fragments. */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 0) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    private String getMenuItemTitle(int id) {
        switch (id) {
            case 0:
                return getString(android.R.string.cancel);
            case 3:
                // Builds a full string snapshot just to read the reload title.
                return new BaseBindingResources().webview_reload;
            case 100:
            case 101:
                return getString(android.R.string.ok);
            default:
                // Ids 1, 5, 6 and any unknown id get an empty title.
                return "";
        }
    }

    /** Only the title view shows a title: the action bar's own (the app's label) stays hidden. */
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /** Sets the toolbar up as the action bar and shows the current screen's title. */
    public void setupToolbar() {
        applyToolbar();
    }

    private void applyToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        // The toolbar becomes the action bar only once; later calls only rebind the title.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        BaseFragment screen = currentScreen();
        // The current screen's controller is rebound only when that fragment is resumed, using its
        // arguments and title.
        if (screen != null && screen.isResumed()) {
            screen.getController().bind(screen.getArguments(), screen.getTitle());
        }
    }

    @Nullable
    public Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    @Nullable
    public TextView getTitleView() {
        return findViewById(R.id.toolbarTitle);
    }

    protected void setToolbarNavigationDrawable(@Nullable Drawable icon) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(icon);
        }
    }

    protected void setToolbarNavigationIcon(@DrawableRes int resId) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    protected FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A back stack change refreshes the title and rebuilds the menu, so both follow
                // the screen now on top.
                setupToolbar();
                invalidateOptionsMenu();
            }
        };
    }

    @Nullable
    protected Fragment findFragment(@NonNull String tag) {
        return getNavigator().findFragmentByTag(tag);
    }

    @Nullable
    protected BaseFragment currentScreen() {
        return getNavigator().getCurrentActivityFragment();
    }

    @IdRes
    public int getMainContainerId() {
        return R.id.mainContents;
    }

    /** Copies the launching intent's extras (the "scheme:" keys) into the fragment's arguments. */
    protected void passSchemeArgsToFragment(@NonNull Fragment fragment) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        // Extras overwrite arguments that have the same key.
        args.putAll(extras);
    }

    public boolean shouldRetainState() {
        return true;
    }

    /** False on screens where a push must open as a modal instead. */
    public boolean isBackAllowed() {
        return true;
    }

    public boolean isForceReloaded() {
        return MainApplication.getInstance().isForceReloadContents;
    }

    /** The first activity started after all were stopped; reloads after a long absence. */
    public void onForeground() {
        MainApplication app = MainApplication.getInstance();
        long since = app.onBackgroundTimestamp;
        // A stored time of 0 means no background time was recorded. For example, a return after 61
        // minutes gives 3,660,000 > 3,600,000 and reloads, while exactly one hour does not.
        if (since > 0 && System.currentTimeMillis() - since > RELOAD_AFTER_BACKGROUND_MS) {
            app.forceReloadContents();
        }
    }

    /** The last started activity stopped. */
    public void onEnterBackground() {
        MainApplication.getInstance().onBackgroundTimestamp = System.currentTimeMillis();
    }

    @Override
    @NonNull
    public TransitionManager getPresenter() {
        // All three accessors return the same instance created in onCreate.
        return navigator;
    }

    @Override
    @NonNull
    public TransitionManager getNavigator() {
        return navigator;
    }

    @Override
    @NonNull
    public TransitionManager getTransitionManager() {
        return navigator;
    }
}
