/*
 * Manages the access token, the account and the linkage through ApiTask requests. Token requests
 * send the channel UID and user secret as form fields, and they save the returned token in
 * AppPreferences before any callback runs. Authenticated requests read that token at each run.
 * When an authenticated task hits a token error, getAccessToken refreshes the token and reruns the
 * task once, using a weak set of tasks to refuse a second rerun. Account and Tokens bodies also
 * land in the @Cached fields.
 */
package com.dorritor.ja.catalogue.models.api.account;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.account.DeleteLinkageClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.account.GetAccessTokenClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.account.GetAccountClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.account.GetLinkageClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.account.TakeAccessTokenClient;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DeviceInfo;
import com.dorritor.ja.catalogue.http.client.ApiClient;
import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Access token, account and linkage. The token is obtained with the channel UID and user secret
 * that MobileAuthModel.takeChannelUid stored, and kept in AppPreferences.
 */
public class AccountModel extends ApiModel {
    /**
     * storeCache fills this with every Account body, since the class matches exactly.
     */
    @Cached
    private Account mAccount;
    /**
     * Filled with every Tokens body returned by the token requests.
     */
    @Cached
    private Tokens mTokens;

    /** Tasks already rerun once after a token refresh; a second token error goes to the callback. */
    private final Set<Runnable> mRetriedTasks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Private; instances come from MainApplication.getSingleton.
     */
    private AccountModel() {
    }

    @NonNull
    public static AccountModel getInstance() {
        return MainApplication.getInstance().getSingleton(AccountModel.class);
    }

    /**
     * True when the channel UID and user secret needed for a token request are stored.
     */
    public boolean isAbleToTakeAccessToken() {
        // TextUtils.isEmpty treats null and an empty value alike, so both values must hold text.
        AppPreferences prefs = new AppPreferences(getContext());
        return !TextUtils.isEmpty(prefs.getString("channeluid", null))
                && !TextUtils.isEmpty(prefs.getUserSecret());
    }

    /**
     * Gets a new access token, stores it and reruns retryTask; on failure, or when retryTask has
     * already been rerun once, callback.onError gets the status.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void getAccessToken(@NonNull final Runnable retryTask, @Nullable final ApiCallback callback) {
        // A false add means this task was already rerun once. Trace: task T gets a 401, add(T)
        // succeeds and a token is fetched. T runs again and gets a 401 again, so add(T) fails, T
        // is removed, and its callback gets onError(401, null).
        if (!mRetriedTasks.add(retryTask)) {
            mRetriedTasks.remove(retryTask);
            if (callback != null) {
                // Posted to the main thread when called off it, matching the delivery rule of
                // ApiCallback.
                runOnMain(() -> callback.onError(HttpURLConnection.HTTP_UNAUTHORIZED, null));
            }
            return;
        }
        // Token failures here show no error dialog; only the caller's callback hears of them.
        requestToken(GetAccessTokenClient::new, new ApiCallback<Tokens>() {
            @Override
            public void onSuccess(@NonNull Tokens body) {
                // The beforeSucceed hook in requestToken has already saved the token, so the rerun
                // reads the new one.
                retryTask.run();
            }

            @Override
            public void onError(int statusCode, @Nullable Tokens body) {
                // Removing the task lets a later token error of the same task try a refresh again.
                mRetriedTasks.remove(retryTask);
                if (callback != null) {
                    // The Tokens error body does not fit the caller's body type, so null is passed
                    // instead.
                    callback.onError(statusCode, null);
                }
            }
        }, new RequestOptions("no_error_dialog", true));
    }

    /**
     * Refreshes the token without retry bookkeeping or the no_error_dialog option.
     */
    public void getAccessToken(@NonNull ApiCallback<Tokens> callback) {
        requestToken(GetAccessTokenClient::new, callback);
    }

    /**
     * The first token, right after MobileAuthModel.takeChannelUid.
     */
    public void takeAccessToken(@NonNull ApiCallback<Tokens> callback) {
        requestToken(TakeAccessTokenClient::new, callback);
    }

    /**
     * These calls are not authenticated, since they are how a token is obtained, and their clients
     * are marked not cacheable.
     */
    private void requestToken(Function<Context, ? extends ApiClient<? extends ApiClientResponse<Tokens>>> factory,
                              ApiCallback<Tokens> callback, RequestOptions... options) {
        AppPreferences prefs = new AppPreferences(getContext());
        new ApiTask<>(this, factory, callback)
                .cacheAble(false)
                .params(options,
                        new FormParam("channel_uid", DeviceInfo.getChannelUid(getContext())),
                        new FormParam("user_secret", prefs.getUserSecret()))
                .beforeSucceed(tokens -> {
                    // A body without accesstoken saves nothing and leaves the stored token as it
                    // was.
                    if (tokens.accesstoken != null) {
                        new AppPreferences(getContext()).saveAccessToken(tokens.accesstoken.token);
                    }
                })
                .run();
    }

    /**
     * Reads the account and stores its member id, waking the threads that wait on
     * AppPreferences.LOCK for it.
     */
    public void getAccount(@NonNull ApiCallback<Account> callback, RequestOptions... options) {
        // The member id is saved before the callback and observers run. A 401 leads to at most one
        // token refresh and rerun.
        new ApiTask<>(this, GetAccountClient::new, callback)
                .authenticated()
                .params(options)
                .beforeSucceed(account -> new AppPreferences(getContext()).saveMemberId(account.member_id))
                .run();
    }

    /**
     * Reads the linkages and stores the first one (or clears the stored one when there is none).
     */
    public void getLinkage(@NonNull ApiCallback<Linkage[]> callback, RequestOptions... options) {
        // An empty array clears the stored linkage: [] saves null, and [a, b] saves a. No @Cached
        // field here has type Linkage[], so the array is not kept in this model.
        new ApiTask<>(this, GetLinkageClient::new, callback)
                .authenticated()
                .params(options)
                .beforeSucceed(linkages -> new AppPreferences(getContext()).saveLinkage(linkages.length > 0 ? linkages[0] : null))
                .run();
    }

    /**
     * Unlinks the account and clears the stored linkage.
     */
    public void deleteLinkage(@NonNull ApiCallback<Linkage> callback) {
        // The stored linkage is cleared only after a successful delete.
        new ApiTask<>(this, DeleteLinkageClient::new, callback)
                .authenticated()
                .beforeSucceed(linkage -> new AppPreferences(getContext()).saveLinkage(null))
                .run();
    }
}
