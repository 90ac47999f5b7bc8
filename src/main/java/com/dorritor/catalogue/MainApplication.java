/*
 * Serves as the process-wide hub. It keeps a static instance, follows activity lifecycle callbacks
 * to track the current resumed BaseActivity and a count of started activities, and builds the API
 * models, Realm, managers and notification channel in initialize. A reload is requested through
 * forceReloadContents. The next resume, post-resume or posted main-thread check then finishes each
 * non-main BaseActivity in turn until MainActivity resumes, which resets state, re-runs initialize
 * and restarts. URIs queued with addPendingScheme go to the next resumed BaseActivity. The in-app
 * messaging start event fires once both trigger flags are true.
 */
package com.dorritor.catalogue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.CookieDomainObserver;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.dialogs.ProgressDialog;
import com.dorritor.ja.catalogue.core.DeviceHashProvider;
import com.dorritor.ja.catalogue.helpers.errors.ErrorResult;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;
import com.dorritor.ja.catalogue.terms.TermsOfServiceChecker;
import com.dorritor.ja.catalogue.includearea.preload.StringResourceUpdater;
import com.dorritor.ja.catalogue.iqmessage.IqMessageManager;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.catalog.CatalogModel;
import com.dorritor.ja.catalogue.models.api.catalog_search.CatalogSearchModel;
import com.dorritor.ja.catalogue.models.api.chirashi.ChirashiModel;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.coupon.CouponModel;
import com.dorritor.ja.catalogue.models.api.gds.GdsModel;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.mobile_auth.MobileAuthModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.order.OrderModel;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.api.store_news.StoreNewsModel;
import com.dorritor.ja.catalogue.models.api.story.StoryModel;
import com.dorritor.ja.catalogue.models.error_handler.ErrorMessageHandler;
import com.dorritor.ja.catalogue.models.singletons.Singletons;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.dorritor.catalogue.presentation.ActivityRegistry;
import com.dorritor.catalogue.presentation.NavigationHost;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate, so getInstance returns null only before the application has been
     * created.
     */
    private static MainApplication sInstance;
    private Tracker mTracker;
    private ApiModel[] mModels;
    /**
     * Only onActivityResumed replaces this reference, and only for BaseActivity instances. Nothing
     * clears it on pause or destroy, so get() can return an activity that is no longer in front,
     * or null once it is collected.
     */
    private WeakReference<Activity> mCurrentActivity;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. A change from 0 to 1 means the
     * app came to the foreground, and a change back to 0 means it went to the background.
     * SchemeReceiverActivity reads zero as a cold start.
     */
    private int mActivityStackCount;
    private StartupManager mStartupSequence;
    /**
     * Replaced by reloadContents, so singletons handed out before a reload differ from the ones
     * handed out after it.
     */
    private Singletons mSingletons = new Singletons();

    public long onBackgroundTimestamp;
    public boolean userDenyNotificationPermission = false;
    public boolean isStartupFinished;
    public volatile boolean isStartupStartCached;
    public final Object startCachedLock = new Object();
    public boolean isForceReloadContents;
    public boolean appsFlyerInitialized;
    boolean isNeedShowTermsOfServices;

    /**
     * Writers in addPendingScheme and the consumer in onActivityResumed synchronize on the queue
     * itself.
     */
    private final Queue<Uri> mSchemeQueue = new LinkedList<>();
    private Intent mLastReceiveIntent = null;
    private boolean mIsNonInteractive = false;
    private boolean mIsNeedShowAppReview = false;
    public boolean isNgUserDialogClosed;
    public final FirebaseInAppTrigger firebaseInAppMessagingTrigger = new FirebaseInAppTrigger();
    public final FirebaseTriggerListener firebaseInAppMessagingTriggerListener = new FirebaseTriggerListener();

    /**
     * Called only on API 26 and above, because NotificationChannel does not exist before Android
     * O.
     */
    private void createChannel(Context context) {
        String name = new BaseBindingResources().notification_channel_name;
        NotificationChannel channel = new NotificationChannel(Constants.channelNews, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Holds two completion flags. Each setter reports its old and new values through
     * PropertyChangeSupport, which sends no event when both values are equal. So setting a flag to
     * the value it already has notifies nobody.
     */
    public static class FirebaseInAppTrigger {
        private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
        private boolean completedApiCall;
        private boolean completedDialogMessage;

        public void addListener(PropertyChangeListener listener) {
            changeSupport.addPropertyChangeListener(listener);
        }

        public boolean getCompletedApiCall() {
            return completedApiCall;
        }

        public boolean getCompletedDialogMessage() {
            return completedDialogMessage;
        }

        public void removeListener(PropertyChangeListener listener) {
            changeSupport.removePropertyChangeListener(listener);
        }

        public void setCompletedApiCall(boolean completed) {
            boolean previous = this.completedApiCall;
            this.completedApiCall = completed;
            this.changeSupport.firePropertyChange("isCompletedApiCall", previous, completed);
        }

        public void setCompletedDialogMessage(boolean completed) {
            boolean previous = this.completedDialogMessage;
            this.completedDialogMessage = completed;
            this.changeSupport.firePropertyChange("isCompletedDialogMessage", previous, completed);
        }
    }

    /**
     * An inner class so it can reach the application's trigger field. The first flag to become
     * true finds the other still false and does nothing. The second one triggers
     * "messaging_start", and then the listener removes itself so the event fires only once per
     * registration.
     */
    public class FirebaseTriggerListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Object sourceObj = event.getSource();
            if (sourceObj instanceof FirebaseInAppTrigger) {
                if (firebaseInAppMessagingTrigger.getCompletedApiCall() && firebaseInAppMessagingTrigger.getCompletedDialogMessage()) {
                    FirebaseInAppMessaging.getInstance().triggerEvent("messaging_start");
                    firebaseInAppMessagingTrigger.removeListener(firebaseInAppMessagingTriggerListener);
                }
            }
        }
    }

    /**
     * With the reload flag still set, each non-main activity finishes. The one below it then
     * resumes and hits the same check. For example, with a stack of MainActivity, A and B, first B
     * finishes, then A, then MainActivity reloads. reloadContents clears the flag.
     */
    private void finishOrReload(@NonNull BaseActivity activity) {
        if (activity instanceof MainActivity) {
            reloadContents((MainActivity) activity);
            // Runs after reloadContents has re-run initialize, so the startup sequence begins
            // again from scratch for the restarted MainActivity.
            mStartupSequence.reset();
        } else {
            activity.finish();
        }
    }

    public static MainApplication getInstance() {
        return sInstance;
    }

    /**
     * The activity is null when the current activity is not a BaseActivity or has been collected.
     * In that case the pending reload waits for the next resume.
     */
    private void handleContentReloadIfNeed(@Nullable BaseActivity activity) {
        if (activity != null && isForceReloadContents) {
            finishOrReload(activity);
        }
    }

    /**
     * Resets all per-session state to its initial values before initialize runs again, so the
     * restarted MainActivity goes through startup as on first launch.
     */
    private void reloadContents(@NonNull MainActivity mainActivity) {
        ErrorMessageHandler.getInstance().clearQueue();
        mainActivity.resetForReload();
        mSingletons = new Singletons();
        onBackgroundTimestamp = 0;
        isForceReloadContents = false;
        setIsNonInteractive(false);
        isStartupFinished = false;
        appsFlyerInitialized = false;
        isNeedShowTermsOfServices = false;

        mIsNeedShowAppReview = false;
        Uri uri = null;
        // Drains the queue and keeps only the most recently added URI. For example, with queue [a,
        // b, c], uri ends as c and a and b are dropped. If the queue is empty, uri stays null.
        while (mSchemeQueue.size() > 0) {
            uri = mSchemeQueue.poll();
        }
        mSchemeQueue.clear();

        // Builds the model array from the fresh Singletons and registers the managers and the
        // trigger listener again.
        initialize();

        mainActivity.restartWithUri(uri);
    }

    public void addPendingScheme(@NonNull Uri uri) {
        synchronized (mSchemeQueue) {
            mSchemeQueue.add(uri);
        }
    }

    /**
     * Relies on initialize having filled mModels. Each of the fourteen models it holds is cleared
     * in array order.
     */
    public void clearAllModels() {
        for (ApiModel model : mModels) {
            model.clear();
        }
    }

    /**
     * キャッシュクリアが不要になった
     */
    public void finishReloadContents() {
        isForceReloadContents = false;
    }


    /**
     * キャッシュクリアが必要になった
     */
    public synchronized void forceReloadContents() {

        // Because the method is synchronized and returns early here, repeated requests post only
        // one main-thread check while a reload is pending.
        if (isForceReloadContents) {
            return;
        }

        isForceReloadContents = true;

        // Posted to the main looper so that finishing or reloading activities happens on the UI
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleContentReloadIfNeed(getCurrentModalActivity());
            }
        });
    }

    public int getActivityStackCount() {
        return mActivityStackCount;
    }

    /**
     * Returns null before any BaseActivity has resumed, or after the referenced activity has been
     * collected.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public BaseActivity getCurrentModalActivity() {
        Activity activity = getCurrentActivity();

        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    @Nullable
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            Start start = MobileAppModel.getInstance().getCachedStart();
            if (start == null) {
                return null;
            }
            String googleAnalyticsKey = start.get("google_analytics_key");
            if (!TextUtils.isEmpty(googleAnalyticsKey)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                mTracker = analytics.newTracker(googleAnalyticsKey);
            }
        }

        return mTracker;
    }

    @Nullable
    public Intent getLastReceiveIntent() {
        return mLastReceiveIntent;
    }

    /**
     * Sets this application as the context of an ApiModel on every lookup. The unchecked cast
     * trusts that clazz matches the stored instance.
     */
    public <T> T getSingleton(Class<T> clazz) {
        Object singleton = mSingletons.getSingleton(clazz);
        if (singleton instanceof ApiModel) {
            ((ApiModel) singleton).setContext(this);
        }
        return (T) singleton;
    }

    @NonNull
    public synchronized StartupManager getStartupSequence() {
        if (mStartupSequence == null) {
            mStartupSequence = new StartupManager(this);
        }
        return mStartupSequence;
    }

    public void hideProgress() {
        hideProgress(false);
    }

    /**
     * Forces the hide when the activity is no longer resumed, so a dialog is not left behind for a
     * paused screen.
     */
    public void hideProgress(boolean force) {
        Logger.logVerbose("MainApplication", "hideProgress: " + (mCurrentActivity == null ? null : mCurrentActivity.get()));
        synchronized (this) {
            BaseActivity currentActivity = getCurrentModalActivity();
            if (currentActivity != null) {
                ProgressDialog.hide(currentActivity.getNavigator(), force || !currentActivity.isResumed());
            }
        }
    }

    /**
     * Called from onCreate and again from reloadContents.
     */
    protected void initialize() {
        Logger.logWarning("MainApplication", "Crashlytics log enabled");

        // This array fixes the set and order of the models that clearAllModels clears.
        mModels = new ApiModel[]{
                mSingletons.getSingleton(AccountModel.class),
                mSingletons.getSingleton(GdsModel.class),
                mSingletons.getSingleton(CatalogModel.class),
                mSingletons.getSingleton(CatalogSearchModel.class),
                mSingletons.getSingleton(ChirashiModel.class),
                mSingletons.getSingleton(CollectionModel.class),
                mSingletons.getSingleton(CouponModel.class),
                mSingletons.getSingleton(MessageModel.class),
                mSingletons.getSingleton(MobileAppModel.class),
                mSingletons.getSingleton(MobileAuthModel.class),
                mSingletons.getSingleton(OrderModel.class),
                mSingletons.getSingleton(StoreModel.class),
                mSingletons.getSingleton(StoreNewsModel.class),
                mSingletons.getSingleton(StoryModel.class),
        };

        new StringResourceUpdater(this).refreshStrings();

        Realm.init(this);
        // With deleteRealmIfMigrationNeeded, a schema change deletes the local Realm file instead
        // of migrating it, so cached local data is lost.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        MobileAppModel.getInstance().registerStartObserver(new CookieDomainObserver(this));

        BadgeManager.getInstance().register(this);
        CartSession.getInstance().register(this);

        //位置情報チェック
        GeolocationController.getInstance().init(this);

        //ImageLoader
        ImageLoader.getInstance().register(this);

        IqMessageManager.getInstance().start(this);

        // ActivityRegistryのリセット
        ActivityRegistry.getInstance().clearAll();

        //Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this);
        }

        DeviceHashProvider.getInstance().prepare();

        // Re-registers the listener after any earlier registration has removed itself when the
        // event fired.
        firebaseInAppMessagingTrigger.addListener(firebaseInAppMessagingTriggerListener);
    }

    public boolean isNeedShowAppReview() {
        return mIsNeedShowAppReview;
    }

    public boolean isNonInteractive() {
        return mIsNonInteractive;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Hides with force on every pause. showProgress only shows a dialog for a resumed
        // activity, so no dialog is left open across a pause.
        hideProgress(true);
    }

    /**
     * Activityの準備完了時
     */
    public void onActivityPostResumed(@NonNull BaseActivity activity) {
        // Checks the reload flag again once the activity reports it is ready, using the same
        // finish-or-reload rule as onActivityResumed.
        if (isForceReloadContents) {
            finishOrReload(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activities that are not BaseActivity never become current, so the progress, error and
        // reload handling here ignores them.
        if (!(activity instanceof BaseActivity)) {
            return;
        }

        synchronized (this) {
            Logger.logVerbose("MainApplication", "oldActivity: " + (mCurrentActivity == null ? "null" : mCurrentActivity.get()));
            Logger.logVerbose("MainApplication", "newActivity: " + activity);

            mCurrentActivity = new WeakReference<Activity>(activity);
            // Wakes any thread waiting on this application's monitor for a current activity to be
            // set.
            notifyAll();
        }

        // A pending reload takes priority. Queued URIs stay in the queue, and reloadContents keeps
        // the last one for MainActivity.
        if (isForceReloadContents) {
            finishOrReload((BaseActivity) activity);
        } else {
            // pending scheme
            synchronized (mSchemeQueue) {
                // poll() returns null on an empty queue, and handleUri ignores a null URI.
                Uri uri = mSchemeQueue.poll();
                ((BaseActivity) activity).getNavigator().handleUri(uri);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivityStackCount++;
        // The change from 0 to 1 marks entry into the foreground.
        if (mActivityStackCount == 1) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onForeground();
            }

            // Refreshes Start on each return to the foreground, but only after startup has
            // completed and while the account is not marked deleted.
            if (StartupManager.isStartupComplete() && !new AppPreferences(this).isAccountDeleted()) {
                // Start取得
                MobileAppModel.getInstance().start(new ApiCallback<Start>() {
                    @Override
                    public void onSuccess(@NonNull Start model) {
                        // Reads the current activity when the response arrives, not when the
                        // request was made.
                        BaseActivity activity = getCurrentModalActivity();

                        if (activity instanceof MainActivity) {
                            TermsOfServiceChecker checker = new TermsOfServiceChecker(MainApplication.this, activity.getNavigator());
                            if (checker.needsAcceptance()) {
                                checker.acceptTerms();
                            }
                        } else {
                            TermsOfServiceChecker checker = new TermsOfServiceChecker(MainApplication.this);
                            // The compound OR keeps an earlier true result, so a later check
                            // cannot clear a pending terms-of-service need.
                            isNeedShowTermsOfServices |= checker.needsAcceptance();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, @Nullable Start model) {
                    }
                }, true);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrements before comparing, so the activity whose stop brings the count to zero is told
        // the app entered the background.
        if (--mActivityStackCount == 0 && activity instanceof BaseActivity) {
            ((BaseActivity) activity).onEnterBackground();
        }
    }

    @Override
    public void onCreate() {
        // sInstance is set and callbacks are registered before initialize, so code that initialize
        // reaches through getInstance already sees this application.
        super.onCreate();
        sInstance = this;
        this.registerActivityLifecycleCallbacks(this);
        initialize();

    }

    public <T> void onError(@NonNull ErrorResult<T> errorResult) {
        onError(errorResult, null, null);
    }

    /**
     * Does nothing when no activity is tracked or it has been collected. The cast assumes the
     * tracked activity implements NavigationHost.
     */
    public <T> void onError(@NonNull ErrorResult<T> errorResult, @Nullable String path, @Nullable DialogHelper.DismissListener dismissListener) {
        if (mCurrentActivity != null) {
            NavigationHost activity = (NavigationHost) mCurrentActivity.get();
            if (activity != null) {
                ErrorMessageHandler.getInstance().handleError(activity.getNavigator(), errorResult, path, dismissListener);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.unregisterActivityLifecycleCallbacks(this);
    }

    public void setIsNonInteractive(boolean nonInteractive) {
        mIsNonInteractive = nonInteractive;
    }

    public void setLastReceiveIntent(@Nullable Intent lastReceiveIntent) {
        mLastReceiveIntent = lastReceiveIntent;
    }

    public void setNeedShowAppReview(boolean needShowAppReview) {
        this.mIsNeedShowAppReview = needShowAppReview;
    }

    public void showProgress() {
        Logger.logVerbose("MainApplication", "showProgress: " + (mCurrentActivity == null ? null : mCurrentActivity.get()));
        synchronized (this) {
            BaseActivity currentActivity = getCurrentModalActivity();
            // Shows the dialog only for a resumed activity whose shouldRetainState is true.
            // Otherwise the request is silently dropped.
            if (currentActivity != null && currentActivity.isResumed() && currentActivity.shouldRetainState()) {
                ProgressDialog.show(currentActivity.getNavigator());
            }
        }
    }
}
