/*
 * Each public call builds an ApiTask from this model, a client constructor and the caller's
 * callback. It then adds request options and parameters, authentication, whether the result may be
 * cached, an observable and success hooks, and runs the task. Twelve @Cached fields hold the last
 * response of each kind, and the getCached methods return them as they stand, which is null until
 * set; no code in this class assigns them. Only Start, Gadget, SideLayout and StoreLayout have an
 * observable, and each register method hands the observer and the current field to
 * registerAndReplay.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetAccountSettingsLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetCheckInLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetDialogMessagesClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetGadgetClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetIncludeAreaLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetIqMenuLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetIqMessageClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetSearchItemLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetSettingsLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetSideLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetStartClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.GetStoreLayoutClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.PostDeviceTimeClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.PostStatusClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp.PostWelcomeClient;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;
import com.dorritor.ja.catalogue.models.api.ApiObservable;

/**
 * The app configuration (Start), the screen layouts and the other mobile-app calls; keeps the
 * last of each and tells the observers of Start, Gadget, SideLayout and StoreLayout.
 */
public class MobileAppModel extends ApiModel {
    /**
     * These are the last responses, one per call. The getCached methods read them, and for the
     * four observed kinds they are also passed to registerAndReplay when an observer registers.
     */
    @Cached
    private Start mStart;
    @Cached
    private Gadget mGadget;
    @Cached
    private DialogMessages mDialogMessages;
    @Cached
    private SideLayout mSideLayout;
    @Cached
    private SettingsLayout mSettingsLayout;
    @Cached
    private AccountSettingsLayout mAccountSettingsLayout;
    @Cached
    private StoreLayout mStoreLayout;
    @Cached
    private CheckInLayout mCheckInLayout;
    @Cached
    private IncludeAreaLayout mIncludeAreaLayout;
    @Cached
    private SearchItemLayout mSearchItemLayout;
    @Cached
    private IQMessages mIQMessages;
    @Cached
    private IQMenuLayout mIQMenuLayout;

    /**
     * These are private, so only this class reaches them: through observable(...) in the matching
     * get call and through the register and unregister methods.
     */
    private final ApiObservable<Start> mStartObservable = new ApiObservable<>();
    private final ApiObservable<Gadget> mGadgetObservable = new ApiObservable<>();
    private final ApiObservable<SideLayout> mSideLayoutObservable = new ApiObservable<>();
    private final ApiObservable<StoreLayout> mStoreLayoutObservable = new ApiObservable<>();

    /**
     * The constructor is private, so callers outside the class reach the model only through
     * getInstance and MainApplication.getSingleton.
     */
    private MobileAppModel() {
    }

    @NonNull
    public static MobileAppModel getInstance() {
        return MainApplication.getInstance().getSingleton(MobileAppModel.class);
    }

    public void start(@NonNull ApiCallback<Start> callback) {
        // This is the foreground start: background is false, so the no_error_dialog option is
        // false.
        start(callback, false);
    }

    /**
     * Gets Start, caches it and tells the Start observers. background: a refresh that shows no
     * error dialog (used on return to the foreground).
     */
    public void start(@NonNull ApiCallback<Start> callback, boolean background) {
        // The no_error_dialog option carries background, so true affects this call only. The
        // result also goes to mStartObservable.
        new ApiTask<>(this, GetStartClient::new, callback)
                .params(new RequestOptions[]{new RequestOptions("no_error_dialog", background)})
                .observable(mStartObservable)
                .afterSucceed(start -> {
                    // This runs only on success. It marks the startup Start as cached and wakes
                    // every thread waiting on startCachedLock. The flag is set inside the same
                    // lock before notifyAll, so a waiter that checks isStartupStartCached under
                    // the lock either sees true or is still waiting and gets woken.
                    MainApplication application = MainApplication.getInstance();
                    synchronized (application.startCachedLock) {
                        application.isStartupStartCached = true;
                        application.startCachedLock.notifyAll();
                    }
                    // This runs after every successful start, background refreshes included.
                    application.firebaseInAppMessagingTrigger.setCompletedApiCall(true);
                })
                .run();
    }

    @Nullable
    public Start getCachedStart() {
        return mStart;
    }

    public void registerStartObserver(@NonNull ApiObserver<Start> observer) {
        // The observer goes to registerAndReplay with mStart as it is now, which is null before
        // any Start is set.
        registerAndReplay(mStartObservable, observer, mStart);
    }

    public void unregisterStartObserver(@NonNull ApiObserver<Start> observer) {
        mStartObservable.unregisterObserver(observer);
    }

    public void postStatus(@NonNull ApiCallback<MobileAppApiStatus> callback) {
        // The result is marked not cacheable, and the call sends no parameters of its own.
        new ApiTask<>(this, PostStatusClient::new, callback).cacheAble(false).run();
    }

    /**
     * Sends the device clock (milliseconds since the epoch).
     */
    public void postDeviceTime(@NonNull ApiCallback<MobileAppApiStatus> callback) {
        // The clock is read once, when the task is built, and sent as a form parameter; for
        // example, currentTimeMillis returning 1234 sends device_time=1234. No caller options are
        // passed.
        new ApiTask<>(this, PostDeviceTimeClient::new, callback)
                .cacheAble(false)
                .params(null, new FormParam("device_time", System.currentTimeMillis()))
                .run();
    }

    /**
     * Asks for the welcome coupon; on success the welcome flag is stored so it is sent only once.
     */
    public void postWelcome(@NonNull ApiCallback<MobileAppApiStatus> callback) {
        // This needs an authenticated session. The flag is written only on success, so a failed
        // call leaves it unset and the request can be made again.
        new ApiTask<>(this, PostWelcomeClient::new, callback)
                .authenticated()
                .cacheAble(false)
                .beforeSucceed(status -> new AppPreferences(getContext()).saveWelcomeCouponFlag(true))
                .run();
    }

    public void getGadget(@NonNull ApiCallback<Gadget> callback) {
        // There are no options or parameters; the result also reaches mGadgetObservable.
        new ApiTask<>(this, GetGadgetClient::new, callback).observable(mGadgetObservable).run();
    }

    public void registerGadgetObserver(@NonNull ApiObserver<Gadget> observer) {
        registerAndReplay(mGadgetObservable, observer, mGadget);
    }

    /** False while no Gadget is cached. */
    public boolean isGadgetAvailable(@NonNull String name) {
        // The field is read once into a local, so a Gadget swapped in between the null check and
        // isAvailable cannot cause a NullPointerException. A null field gives false whatever the
        // name.
        Gadget gadget = mGadget;
        return gadget != null && gadget.isAvailable(name);
    }

    public void getDialogMessages(@NonNull ApiCallback<DialogMessages> callback, RequestOptions... options) {
        // The options pass straight through; a call with no options passes an empty array.
        new ApiTask<>(this, GetDialogMessagesClient::new, callback).params(options).run();
    }

    @Nullable
    public DialogMessages getCachedDialogMessages() {
        return mDialogMessages;
    }

    public void getSideLayout(@NonNull ApiCallback<SideLayout> callback, RequestOptions... options) {
        // This works like getSettingsLayout, but the result also reaches mSideLayoutObservable,
        // the observable used by the SideLayout register and unregister methods.
        new ApiTask<>(this, GetSideLayoutClient::new, callback).params(options).observable(mSideLayoutObservable).run();
    }

    @Nullable
    public SideLayout getCachedSideLayout() {
        return mSideLayout;
    }

    public void registerSideLayoutObserver(@NonNull ApiObserver<SideLayout> observer) {
        // Registers with the current mSideLayout, which is null until one is set.
        registerAndReplay(mSideLayoutObservable, observer, mSideLayout);
    }

    public void unregisterSideLayoutObserver(@NonNull ApiObserver<SideLayout> observer) {
        mSideLayoutObservable.unregisterObserver(observer);
    }

    public void getSettingsLayout(@NonNull ApiCallback<SettingsLayout> callback, RequestOptions... options) {
        // There is no observable, so only this callback gets the result; the same holds for the
        // account-settings, check-in, include-area, search-item and IQ calls.
        new ApiTask<>(this, GetSettingsLayoutClient::new, callback).params(options).run();
    }

    @Nullable
    public SettingsLayout getCachedSettingsLayout() {
        return mSettingsLayout;
    }

    public void getAccountSettingsLayout(@NonNull ApiCallback<AccountSettingsLayout> callback, RequestOptions... options) {
        new ApiTask<>(this, GetAccountSettingsLayoutClient::new, callback).params(options).run();
    }

    @Nullable
    public AccountSettingsLayout getCachedAccountSettingsLayout() {
        return mAccountSettingsLayout;
    }

    public void getStoreLayout(@NonNull ApiCallback<StoreLayout> callback, RequestOptions... options) {
        // The result also reaches mStoreLayoutObservable.
        new ApiTask<>(this, GetStoreLayoutClient::new, callback).params(options).observable(mStoreLayoutObservable).run();
    }

    @Nullable
    public StoreLayout getCachedStoreLayout() {
        return mStoreLayout;
    }

    public void registerStoreLayoutObserver(@NonNull ApiObserver<StoreLayout> observer) {
        // Registers with the current mStoreLayout, which is null until one is set.
        registerAndReplay(mStoreLayoutObservable, observer, mStoreLayout);
    }

    public void unregisterStoreLayoutObserver(@NonNull ApiObserver<StoreLayout> observer) {
        mStoreLayoutObservable.unregisterObserver(observer);
    }

    public void getCheckInLayout(@NonNull ApiCallback<CheckInLayout> callback, RequestOptions... options) {
        new ApiTask<>(this, GetCheckInLayoutClient::new, callback).params(options).run();
    }

    @Nullable
    public CheckInLayout getCachedCheckInLayout() {
        return mCheckInLayout;
    }

    public void getIncludeAreaLayout(@NonNull ApiCallback<IncludeAreaLayout> callback, RequestOptions... options) {
        new ApiTask<>(this, GetIncludeAreaLayoutClient::new, callback).params(options).run();
    }

    @Nullable
    public IncludeAreaLayout getCachedIncludeAreaLayout() {
        return mIncludeAreaLayout;
    }

    /**
     * key selects the layout; "" is the default one.
     */
    public void getSearchItemLayout(@NonNull String key, @NonNull ApiCallback<SearchItemLayout> callback) {
        // No caller options are passed (the first argument is null). The key is always sent as the
        // query parameter key.
        new ApiTask<>(this, GetSearchItemLayoutClient::new, callback).params(null, new QueryParam("key", key)).run();
    }

    @Nullable
    public SearchItemLayout getCachedSearchItemLayout() {
        return mSearchItemLayout;
    }

    public void getIQMessage(@NonNull ApiCallback<IQMessages> callback) {
        // Unlike getIQMenuLayout, this call needs an authenticated session; it takes no options.
        new ApiTask<>(this, GetIqMessageClient::new, callback).authenticated().run();
    }

    public void getIQMenuLayout(@NonNull ApiCallback<IQMenuLayout> callback) {
        new ApiTask<>(this, GetIqMenuLayoutClient::new, callback).run();
    }

    @Nullable
    public IQMenuLayout getCachedIQMenuLayout() {
        return mIQMenuLayout;
    }
}
