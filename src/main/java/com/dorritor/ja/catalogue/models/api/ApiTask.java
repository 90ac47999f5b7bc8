/*
 * Wraps one API call as a Runnable that is configured with chained setters and then run. Each run
 * asks the factory for a new client, installs an interceptor and a listener, and executes with the
 * stored parameters, adding the access token when authenticated. On a token error, AccountModel
 * fetches a token and calls run again on this same task, so the configured state must stay valid
 * across runs. AccountModel tracks the task so that only one such rerun happens.
 */
package com.dorritor.ja.catalogue.models.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.ApiClient;
import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.http.client.RequestParam;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One model request in the pattern of the message tasks: builds a new client at each run, sends
 * the stored access token when authenticated (read at each run), reruns itself once through
 * AccountModel.getAccessToken on a token error, and hands the result to the model's handleSucceed
 * or handleError.
 */
public class ApiTask<B> implements Runnable {
    private final ApiModel mModel;
    private final Function<Context, ? extends ApiClient<? extends ApiClientResponse<B>>> mFactory;
    private final ApiCallback<B> mCallback;
    /**
     * Empty by default, so a task without params() sends nothing but the token, if any.
     */
    private RequestParam[] mParams = new RequestParam[0];
    private boolean mAuthenticated;
    /**
     * Handed to the client at each run; token requests set it to false.
     */
    private boolean mCacheAble = true;
    private ApiObservable<B> mObservable;
    private Consumer<B> mBeforeSucceed;
    private Consumer<B> mAfterSucceed;

    public ApiTask(@NonNull ApiModel model, @NonNull Function<Context, ? extends ApiClient<? extends ApiClientResponse<B>>> factory, @Nullable ApiCallback<B> callback) {
        mModel = model;
        mFactory = factory;
        mCallback = callback;
    }

    /** Sends access_token and retries once with a new token on a token error. */
    public ApiTask<B> authenticated() {
        mAuthenticated = true;
        return this;
    }

    /**
     * Replaces any earlier params; the options follow the params in the merged array.
     */
    public ApiTask<B> params(@Nullable RequestOptions[] options, @NonNull RequestParam... params) {
        mParams = mModel.merge(options, params);
        return this;
    }

    public ApiTask<B> cacheAble(boolean cacheAble) {
        mCacheAble = cacheAble;
        return this;
    }

    public ApiTask<B> observable(@Nullable ApiObservable<B> observable) {
        mObservable = observable;
        return this;
    }

    /** Runs with the body before it is cached and passed on. */
    public ApiTask<B> beforeSucceed(@Nullable Consumer<B> hook) {
        mBeforeSucceed = hook;
        return this;
    }

    /** Runs with the body after the cache, observers and callback have had it. */
    public ApiTask<B> afterSucceed(@Nullable Consumer<B> hook) {
        mAfterSucceed = hook;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void run() {
        final Context context = mModel.getContext();
        // A new client is built each run, so the listener added below belongs to this run alone.
        final ApiClient client = mFactory.apply(context);
        client.setIsCacheAble(mCacheAble);
        client.setInterceptBeforeHttpRequestListener(InterceptorFactory.create(context, client.getResponseClass()));
        client.addListener(new ResponseListener<ApiClientResponse<B>>() {
            @Override
            public void onSuccess(@NonNull ApiClientResponse<B> response) {
                // Saving data here, before handleSucceed, lets AccountModel store a new token
                // before the callback or a rerun reads it.
                if (mBeforeSucceed != null) {
                    mBeforeSucceed.accept(response.getResponseBody());
                }
                mModel.handleSucceed(client, response, mCallback, mObservable);
                if (mAfterSucceed != null) {
                    mAfterSucceed.accept(response.getResponseBody());
                }
            }

            @Override
            public void onError(@NonNull ApiClientResponse<B> response) {
                // Retries only when the task is authenticated, the status is 401, and a channel
                // UID and user secret are stored. Otherwise the error goes to the model's
                // handleError.
                if (mAuthenticated && mModel.isNeedRetryWithAccessToken(client, response)
                        && AccountModel.getInstance().isAbleToTakeAccessToken()) {
                    // The callback is passed on so that a failed refresh, or a second token error,
                    // still reaches it.
                    AccountModel.getInstance().getAccessToken(ApiTask.this, mCallback);
                } else {
                    mModel.handleError(client, response, mCallback);
                }
            }
        });
        if (mAuthenticated) {
            // The token is read now rather than when the task is built, so a rerun after a refresh
            // sends the new token.
            String accessToken = new AppPreferences(context).getAccessToken();
            // The token goes first: params [q, opt] become [access_token, q, opt].
            client.execute(mModel.merge(null, prepend(new QueryParam("access_token", accessToken), mParams)));
        } else {
            client.execute(mParams);
        }
    }

    private static RequestParam[] prepend(RequestParam first, RequestParam[] rest) {
        // First t and rest [a, b] give [t, a, b]; a rest of length 0 gives [t].
        RequestParam[] all = new RequestParam[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
