/*
 * Runs one HTTP request per execute call for a subclass. It sorts the typed parameters into path
 * segments, a query string and a form body, and builds a cache key from them. It then tries the
 * interceptor, the shared response cache and finally the network on a shared daemon thread pool.
 * The response class and its body type are read by reflection from the type arguments, and the
 * JSON body is parsed with Gson into that body type. Every result goes through deliver, which
 * posts to the main thread and calls each listener's onSuccess or onError. The options and cache
 * key of the last execute live in the instance and are overwritten by the next one.
 */
package com.dorritor.ja.catalogue.http.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.catalogue.UrlBuilder;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the API clients. A subclass XxxClient in package ...platforms.&lt;area&gt; fixes the verb and
 * its response class R (through its type argument); it sends to
 * {@code <endpoint><area>/<xxx in snake_case>[/<path param>...]}. execute() is asynchronous: the
 * request runs on a background thread and the listeners are called on the main thread.
 */
public abstract class ApiClient<R extends ApiClientResponse<?>> {
    /** Response code used when no HTTP status was received. */
    public static final int CODE_NO_CONNECTION = -1;
    protected static final String GET = "GET";
    protected static final String POST = "POST";
    protected static final String PUT = "PUT";
    protected static final String DELETE = "DELETE";

    private static final Gson GSON = new Gson();
    /**
     * A cached pool creates threads as needed and reuses idle ones; they are daemon threads, so
     * they do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-client");
        t.setDaemon(true);
        return t;
    });

    /**
     * Uses the application context when there is one, so a client built from an activity does not
     * hold on to it.
     */
    private final Context mContext;
    private final String mMethod;
    private final Class<R> mResponseClass;
    private final Type mBodyType;
    /**
     * Copy-on-write lets a listener be added while deliver iterates on the main thread. The list
     * is never cleared, so listeners stay across executes.
     */
    private final List<ResponseListener<R>> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Cleared at the start of every execute, so options apply only to that call.
     */
    private final Map<String, Boolean> mOptions = new HashMap<>();
    private InterceptBeforeHttpRequestListener<R> mInterceptor;
    /**
     * On unless turned off. It governs both reading with use_cache and storing successful
     * responses.
     */
    private boolean mIsCacheAble = true;
    /**
     * Volatile because execute writes it on the calling thread while useCache may read it
     * elsewhere; only the latest request's key is kept.
     */
    private volatile String mCacheKey;

    @SuppressWarnings("unchecked")
    protected ApiClient(@NonNull Context context, @NonNull String method) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMethod = method;
        // getClass() is the concrete subclass, so its type argument becomes the response class.
        // Example: FooClient extends ApiClient<FooResponse> gives FooResponse, and FooResponse
        // extends ApiClientResponse<FooBody> then gives FooBody as the body type.
        mResponseClass = (Class<R>) typeArgument(getClass());
        mBodyType = typeArgument(mResponseClass);
    }

    private static Type typeArgument(Class<?> clazz) {
        Type type = clazz.getGenericSuperclass();
        // Climbs past non-generic superclasses until one with type arguments appears, so such a
        // superclass must exist somewhere above the class.
        while (!(type instanceof ParameterizedType)) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
        // Only the first type argument counts, and a generic argument such as List<X> is cut to
        // its raw type, so the element type is not passed to Gson.
        return arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg;
    }

    /** Drops the cached responses of one client class. */
    public static void clearCache(@NonNull Class<?> clientClass) {
        ResponseCache.getInstance().clear(clientClass);
    }

    public void setIsCacheAble(boolean isCacheAble) {
        mIsCacheAble = isCacheAble;
    }

    public void setInterceptBeforeHttpRequestListener(@Nullable InterceptBeforeHttpRequestListener<R> listener) {
        mInterceptor = listener;
    }

    public void addListener(@NonNull ResponseListener<R> listener) {
        mListeners.add(listener);
    }

    @NonNull
    public Class<R> getResponseClass() {
        return mResponseClass;
    }

    /** The value of a RequestOptions passed to the last execute, false when absent. */
    public boolean getOption(@NonNull String key) {
        Boolean value = mOptions.get(key);
        // A stored false and a missing key both read as false.
        return value != null && value;
    }

    @NonNull
    public ResponseCache getCache() {
        return ResponseCache.getInstance();
    }

    /** The cached response for the last request, or null. */
    @SuppressWarnings("unchecked")
    public <T> T useCache() {
        // The cast is unchecked, so a mismatch shows up only where the caller uses the value.
        return (T) ResponseCache.getInstance().get(mCacheKey);
    }

    @Nullable
    String getCacheKey() {
        return mCacheKey;
    }

    /** Path below the endpoint, e.g. "message/read_message_list". */
    @NonNull
    public String getPath() {
        String pkg = getClass().getPackage().getName();
        // Only a trailing "Client" is removed from the simple name.
        String name = getClass().getSimpleName().replaceAll("Client$", "");
        // Two passes split camel case: the first before a capital that follows a lower-case letter
        // or digit, the second inside runs of capitals. Example: ReadMessageList becomes
        // read_message_list and HTMLPage becomes html_page.
        String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase();
        // Only the last segment of the package name is used as the area.
        return pkg.substring(pkg.lastIndexOf('.') + 1) + "/" + snake;
    }

    public void execute(@NonNull RequestParam... params) {
        StringBuilder path = new StringBuilder(getPath());
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        // Options from the previous call are dropped before the new ones are read.
        mOptions.clear();
        for (RequestParam p : params) {
            // Null entries and the shared empty placeholder are skipped, the placeholder by
            // identity, so optional slots can be passed without building a parameter.
            if (p == null || p == ParamUtils.EMPTY) {
                continue;
            }
            if (p instanceof RequestOptions) {
                // Options are only recorded; they never reach the URL or the body.
                mOptions.put(p.getName(), ((RequestOptions) p).getValue());
            } else if (p instanceof PathParam) {
                // Path values are form-encoded, so a space becomes + and a slash becomes %2F
                // rather than adding a segment.
                path.append('/').append(encode(String.valueOf(p.getValue())));
            } else if (p instanceof FormParam && !GET.equals(mMethod) && !DELETE.equals(mMethod)) {
                // Form parameters go into the body for any verb except GET and DELETE; for those
                // two they fall through to the query string.
                appendPair(form, p);
            } else {
                // Query parameters, and form parameters of GET or DELETE clients, end up here.
                appendPair(query, p);
            }
        }
        // Example: path news/get_list with QueryParam page=2 gives <endpoint>news/get_list?page=2;
        // an empty query adds no question mark.
        final String url = UrlBuilder.getEndpointUrl(mContext) + path + (query.length() > 0 ? "?" + query : "");
        final String body = form.toString();
        // The key joins the class name, verb, full URL and form body, so identical requests from
        // the same client class share one cached response; options are not part of the key.
        mCacheKey = getClass().getName() + " " + mMethod + " " + url + "|" + body;

        if (mInterceptor != null) {
            // The interceptor runs after the cache key is set. A non-null answer goes through
            // deliver like a network response, which picks onSuccess or onError from its code and
            // body.
            R intercepted = mInterceptor.intercept(this);
            if (intercepted != null) {
                deliver(intercepted);
                return;
            }
        }
        // Reading the cache needs both caching on and the use_cache option; a miss falls through
        // to the network.
        if (mIsCacheAble && getOption("use_cache")) {
            R cached = useCache();
            if (cached != null) {
                deliver(cached);
                return;
            }
        }
        // Copied into a local so that a later execute on the same instance, which overwrites
        // mCacheKey, cannot change the key this request stores under.
        final String cacheKey = mCacheKey;
        // The progress dialog shows while a request is on the network, unless no_error_dialog is
        // set (a silent request).
        final boolean spinner = !getOption("no_error_dialog");
        // Intercepted and cached answers have already returned above, so they never show the
        // progress dialog.
        if (spinner) {
            postToMain(() -> MainApplication.getInstance().showProgress());
        }
        EXECUTOR.execute(() -> {
            R response = send(url, body);
            // Only a 2xx with a parsed body is stored, and it is stored even when use_cache was
            // not set; errors are never cached.
            if (mIsCacheAble && response.isSuccessful() && response.getResponseBody() != null) {
                ResponseCache.getInstance().put(cacheKey, response);
            }
            if (spinner) {
                // Hide and deliver are both posted to the main looper in that order, so the dialog
                // is gone before any listener runs.
                postToMain(() -> MainApplication.getInstance().hideProgress());
            }
            deliver(response);
        });
    }

    @NonNull
    private R send(@NonNull String url, @NonNull String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(mMethod);
            // Fifteen seconds to connect and thirty to read; a timeout is an IOException and ends
            // as CODE_NO_CONNECTION.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", Constants.userAgent);
            conn.setRequestProperty("Accept", "application/json");
            // Only POST and PUT write a body; other verbs send none, even if form parameters were
            // given.
            if (POST.equals(mMethod) || PUT.equals(mMethod)) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Not in streaming mode: a streamed request turns a 401 answer into an exception.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null; the text is
            // then empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            boolean success = code >= 200 && code < 300;
            Object parsed = null;
            try {
                if (text.trim().isEmpty()) {
                    // An empty 2xx body is parsed from [] or {}, so the listener still gets a
                    // body; an empty error body stays null.
                    parsed = success ? GSON.fromJson(isArrayBody() ? "[]" : "{}", mBodyType) : null;
                } else {
                    // A non-empty body is parsed whatever the status, so error bodies reach
                    // onError as the same body type.
                    parsed = GSON.fromJson(text, mBodyType);
                }
            } catch (RuntimeException e) {
                // Unreadable body: null, so even a 2xx goes to onError.
                parsed = null;
            }
            return ApiClientResponse.create(mResponseClass, code, parsed);
        } catch (HttpRetryException e) {
            // The exception carries the server's status code, so the response keeps that code with
            // no body.
            return ApiClientResponse.create(mResponseClass, e.responseCode(), null);
        } catch (IOException e) {
            // Any other I/O failure, including a timeout or an unreachable host, becomes
            // CODE_NO_CONNECTION.
            return ApiClientResponse.create(mResponseClass, CODE_NO_CONNECTION, null);
        } finally {
            if (conn != null) {
                // Runs whether the call returned normally or threw, so every path releases the
                // connection.
                conn.disconnect();
            }
        }
    }

    private boolean isArrayBody() {
        // True only for array classes such as Item[], and decides whether an empty 2xx body is
        // parsed from [] or from {}.
        return mBodyType instanceof Class && ((Class<?>) mBodyType).isArray();
    }

    private void deliver(@NonNull final R response) {
        Runnable r = () -> {
            // Success needs both a 2xx code and a non-null body, so a 2xx whose body could not be
            // parsed goes to onError.
            boolean success = response.isSuccessful() && response.getResponseBody() != null;
            // Every listener gets the same response object, in the order the listeners were added.
            for (ResponseListener<R> listener : mListeners) {
                if (success) {
                    listener.onSuccess(response);
                } else {
                    listener.onError(response);
                }
            }
        };
        // Posted even from the main thread, so execute() returns before any listener runs.
        postToMain(r);
    }

    private static void postToMain(@NonNull Runnable runnable) {
        // The new Handler is bound to the main looper, so this works from any thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String read(@NonNull InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read on a non-empty buffer returns at least one byte or -1, so the > 0 test stops
            // only at the end of the stream.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The whole body is decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    private static void appendPair(@NonNull StringBuilder sb, @NonNull RequestParam p) {
        // The separator goes only between pairs, so the first pair has no leading &.
        if (sb.length() > 0) {
            sb.append('&');
        }
        Object v = p.getValue();
        // Both name and value are encoded; a null value gives an empty value, e.g. note=.
        sb.append(encode(p.getName())).append('=').append(encode(v == null ? "" : String.valueOf(v)));
    }

    private static String encode(@NonNull String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line never runs.
            throw new IllegalStateException(e);
        }
    }
}
