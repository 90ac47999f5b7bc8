/*
 * Gives each API model its request plumbing. ApiTask sends a request and passes the result to
 * handleSucceed or handleError, which move onto the main thread before touching caches, observers
 * and callbacks. On success, the body is copied into the matching @Cached fields found by
 * reflection on the subclass, and then observers and the callback hear of it. The model's own
 * monitor guards cache writes, clear and registerAndReplay, so a replay never interleaves with a
 * store. Tasks read the context from here at each run.
 */
package com.dorritor.ja.catalogue.models.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.helpers.errors.ErrorResult;
import com.dorritor.ja.catalogue.http.client.ApiClient;
import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.http.client.RequestParam;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the API models: keeps the context, fills the @Cached fields from successful bodies,
 * notifies observers and callbacks, and routes failures to the error dialog and the callback.
 */
public abstract class ApiModel {
    private Context mContext;

    public ApiModel() {
    }

    public void setContext(@NonNull Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Sets every @Cached field to null.
     */
    public void clear() {
        // Uses the same lock as the store in handleSucceed, so a clear never lands halfway through
        // a store.
        synchronized (this) {
            for (Field field : cachedFields()) {
                try {
                    field.set(this, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * True when the failure means the access token was missing, invalid or expired (HTTP 401).
     */
    public boolean isNeedRetryWithAccessToken(@NonNull ApiClient<?> client, @NonNull ApiClientResponse<?> response) {
        // Only status 401 counts; a 403, or any other status, goes to handleError.
        return response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public <B> void handleSucceed(@NonNull ApiClient<?> client, @NonNull ApiClientResponse<B> response, @Nullable ApiCallback<B> callback) {
        handleSucceed(client, response, callback, null);
    }

    /**
     * Stores the body in the @Cached field of its exact class, notifies the observable, then calls
     * the callback, in that order, on the main thread.
     */
    public <B> void handleSucceed(@NonNull ApiClient<?> client, @NonNull ApiClientResponse<B> response, @Nullable final ApiCallback<B> callback, @Nullable final ApiObservable<B> observable) {
        // The body is read before the hop to the main thread and may be null. storeCache ignores a
        // null body, leaving the previous cached value in place.
        final B body = response.getResponseBody();
        runOnMain(() -> {
            synchronized (ApiModel.this) {
                storeCache(body);
                if (observable != null) {
                    observable.notifyObservers(body);
                }
            }
            // The callback runs after the lock is released, so code in onSuccess does not run
            // while holding the model's monitor.
            if (callback != null) {
                callback.onSuccess(body);
            }
        });
    }

    /**
     * Shows the standard error dialog unless the request carried RequestOptions("no_error_dialog",
     * true), then calls callback.onError with the status and the error body.
     */
    public <B> void handleError(@NonNull final ApiClient<?> client, @NonNull final ApiClientResponse<B> response, @Nullable final ApiCallback<B> callback) {
        runOnMain(() -> {
            // Token refresh requests pass this option, so their failures reach only the callback.
            if (!client.getOption("no_error_dialog")) {
                MainApplication.getInstance().onError(new ErrorResult<>(response.getResponseCode(), response.getResponseBody()));
            }
            if (callback != null) {
                callback.onError(response.getResponseCode(), response.getResponseBody());
            }
        });
    }

    /**
     * params followed by the non-null options.
     */
    @NonNull
    public RequestParam[] merge(@Nullable RequestOptions[] options, @NonNull RequestParam... params) {
        // Options [o1, null] with params a, b give [a, b, o1]. Null options give a plain copy of
        // params.
        List<RequestParam> list = new ArrayList<>(Arrays.asList(params));
        if (options != null) {
            for (RequestOptions option : options) {
                if (option != null) {
                    list.add(option);
                }
            }
        }
        return list.toArray(new RequestParam[0]);
    }

    /**
     * Registers first and replays the cached value after, so an observer that unregisters itself
     * in onChanged stays unregistered.
     */
    protected <T> void registerAndReplay(@NonNull ApiObservable<T> observable, @NonNull ApiObserver<T> observer, @Nullable T cached) {
        synchronized (this) {
            // Because registration uses addIfAbsent, a second call with the same observer does not
            // register it twice, but it still replays the cached value.
            observable.registerObserver(observer);
            if (cached != null) {
                observer.onChanged(cached);
            }
        }
    }

    /**
     * Stores a body into the @Cached field declared with exactly its class.
     */
    protected void storeCache(@Nullable Object body) {
        if (body == null) {
            return;
        }
        for (Field field : cachedFields()) {
            // Only an exact class match counts, so a body whose class is a subclass of the field
            // type is not stored. Every field of that type gets the body. Arrays match by array
            // class, so a Linkage[] body goes only to a Linkage[] field.
            if (field.getType() == body.getClass()) {
                try {
                    field.set(this, body);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private List<Field> cachedFields() {
        List<Field> fields = new ArrayList<>();
        // Walks from the concrete class up to, but not including, ApiModel, so fields declared in
        // ApiModel are never included. Private fields are made accessible so that field.set works.
        // The list is rebuilt on each call.
        for (Class<?> c = getClass(); c != null && c != ApiModel.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Cached.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    protected static void runOnMain(@NonNull Runnable runnable) {
        // On the main thread, the runnable finishes before runOnMain returns. Otherwise it is
        // posted and runs later, so the caller cannot count on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
