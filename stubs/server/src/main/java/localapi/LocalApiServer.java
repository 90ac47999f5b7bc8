/*
 * Stand-in for the shop's mobile API server, which can't be had here. A small working replacement on the
 * JDK's com.sun.net.httpserver: it answers the operations the app's API clients call, at
 * /v1/uq/<country>/<area>/<operation>[/<path params>], from the JSON files in stubs/server/data and from
 * the request, and keeps what the app changes (coupons used, favourites, push setting, devices, linkage)
 * in memory. It also serves placeholder images (/img/...) and minimal web pages (/web/...).
 * Links into the app in the data are written app://<host>...: the app routes them by host.
 * Tests and the start command run it in-process with LocalApiServer.start().
 */
package localapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalApiServer {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 18380;
    /** The address written in the data files; replaced by the real one when the port is overridden. */
    private static final String DATA_ADDRESS = "127.0.0.1:18380";

    /** Path that stops the server: lets a copy of this class in another class loader take the port over. */
    private static final String STOP_PATH = "/localapi/stop";
    private static LocalApiServer sInstance;

    /** One operation: answers a parsed request with a body that Gson writes, or throws {@link Fail}. */
    interface Op {
        Object handle(Req r) throws Fail;
    }

    /** An error answer: HTTP status and a JSON body. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        Fail(int status, String message) {
            this(status, errorBody(status, message));
        }

        Fail(int status, Object body) {
            super(String.valueOf(status));
            this.status = status;
            this.body = body;
        }
    }

    private static final class Route {
        final boolean auth;
        final Op op;

        Route(boolean auth, Op op) {
            this.auth = auth;
            this.op = op;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    final int port;
    private final Path mDataDir;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Map<String, JsonElement> mData = new ConcurrentHashMap<>();

    // State the app changes; read back by later requests and by tests.
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    final Map<String, Integer> pushStatus = new ConcurrentHashMap<>();
    final Map<String, String> usedCoupons = new ConcurrentHashMap<>();
    /** When each coupon was used, in epoch seconds (usage_data.used_at). */
    final Map<String, Long> couponUsedAt = new ConcurrentHashMap<>();
    /** Favourites by type (item, style, store): id to the time it was added, in milliseconds. */
    final Map<String, Map<String, Long>> favorites = new ConcurrentHashMap<>();
    volatile boolean linked;
    volatile boolean agreed;
    volatile boolean welcomed;
    /** Start values set by tests over those of start.json; a null value drops the key. */
    final Map<String, String> startValues = Collections.synchronizedMap(new HashMap<>());
    private final AtomicLong mLastStamp = new AtomicLong();
    private final Map<String, Integer> mFailNext = new ConcurrentHashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    private LocalApiServer(int port, Path dataDir) throws IOException {
        this.port = port;
        mDataDir = dataDir;
        reset();
        AppApi.register(this);
        ShopApi.register(this);
        mServer = bind(port);
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "localapi");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /**
     * Starts the server once per JVM on 127.0.0.1 (port: system property localapi.port, default 18380; data
     * folder: system property localapi.data, default stubs/server/data) and returns it.
     */
    public static synchronized LocalApiServer start() {
        if (sInstance == null) {
            int port = Integer.getInteger("localapi.port", DEFAULT_PORT);
            Path data = Paths.get(System.getProperty("localapi.data", "stubs/server/data"));
            try {
                sInstance = new LocalApiServer(port, data);
            } catch (IOException e) {
                throw new IllegalStateException("local API server could not start on port " + port, e);
            }
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    /**
     * Binds the port. When it is taken, most likely by this server loaded in another class loader (another
     * Robolectric sandbox in this JVM), asks that one to stop and tries again for up to two seconds.
     */
    private static HttpServer bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(HOST, port), 0);
            } catch (BindException e) {
                if (attempt == 20) throw e;
                if (attempt == 0) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + port + STOP_PATH)
                                .openConnection();
                        c.setRequestMethod("POST");
                        c.getResponseCode();
                    } catch (IOException ignored) {
                        // not ours, or already gone: the next attempts tell
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** The running server, or null. */
    public static synchronized LocalApiServer get() {
        return sInstance;
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://" + HOST + ":" + port + "/";
    }

    /** Drops every change the app made and reloads the data files. */
    public synchronized void reset() {
        mData.clear();
        tokens.clear();
        devices.clear();
        pushStatus.clear();
        usedCoupons.clear();
        couponUsedAt.clear();
        favorites.clear();
        JsonObject initial = data("favorites.json").getAsJsonObject();
        long now = System.currentTimeMillis();
        for (String type : new String[]{"item", "style", "store"}) {
            Map<String, Long> ids = Collections.synchronizedMap(new LinkedHashMap<>());
            int n = 0;
            for (JsonElement id : initial.getAsJsonArray(type)) {
                ids.put(id.getAsString(), now - 60_000L * ++n);
            }
            favorites.put(type, ids);
        }
        JsonObject account = data("account.json").getAsJsonObject();
        linked = account.get("linked").getAsBoolean();
        agreed = false;
        welcomed = false;
        startValues.clear();
        mFailNext.clear();
        mRequests.clear();
    }

    // ---- accessors for tests ----

    /** Devices registered through the device-info operation, by device hash (the form fields sent). */
    public Map<String, Map<String, String>> getDevices() {
        return Collections.unmodifiableMap(devices);
    }

    /** The push setting stored for a device hash: 1 on, 2 off; 1 when never written. */
    public int getPushStatus(String deviceHash) {
        return pushStatus.getOrDefault(deviceHash, 1);
    }

    /** Ids of the coupons used, with the category ("store" or "ec") sent. */
    public Map<String, String> getUsedCoupons() {
        return Collections.unmodifiableMap(usedCoupons);
    }

    /** Favourite ids of one type ("item", "style" or "store"), newest first. */
    public List<String> getFavorites(String type) {
        Map<String, Long> favs = favorites.get(type);
        synchronized (favs) {
            List<String> ids = new ArrayList<>(favs.keySet());
            ids.sort((a, b) -> Long.compare(favs.get(b), favs.get(a)));
            return ids;
        }
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean value) {
        linked = value;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public boolean isWelcomed() {
        return welcomed;
    }

    /** Makes every issued access token invalid, so that the next request is answered 401. */
    public void expireTokens() {
        tokens.clear();
    }

    /** Answers the next request of that operation (e.g. "use_coupon") with that HTTP status. */
    public void failNext(String operation, int status) {
        mFailNext.put(operation, status);
    }

    /** Sets a Start value over the one in start.json (e.g. tutorial_url), until reset(); null drops it. */
    public void setStart(String key, String value) {
        startValues.put(key, value);
    }

    public Set<String> getTokens() {
        return Collections.unmodifiableSet(tokens);
    }

    /** Requests served so far, each as "METHOD path?query -> status". */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    // ---- data and routes ----

    /** A data file's content (a copy, free to change), with the data address set to the real one. */
    JsonElement data(String name) {
        JsonElement e = mData.computeIfAbsent(name, n -> {
            try {
                String text = new String(Files.readAllBytes(mDataDir.resolve(n)), StandardCharsets.UTF_8);
                return JsonParser.parseString(text.replace(DATA_ADDRESS, HOST + ":" + port));
            } catch (IOException ex) {
                throw new IllegalStateException("missing data file " + mDataDir.resolve(n), ex);
            }
        });
        return e.deepCopy();
    }

    /** Registers an operation under its name; {@code auth} operations need a valid access token. */
    void on(String name, boolean auth, Op op) {
        mRoutes.put(name, new Route(auth, op));
    }

    /** The current time in milliseconds, later than any stamp given before (favourites page by it). */
    long stamp() {
        return mLastStamp.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now));
    }

    String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** {key: value}; value a JsonElement, string, number or boolean. */
    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    static JsonObject errorBody(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("code", status);
        o.addProperty("message", message);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        final String json = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        String type = json;
        String query = ex.getRequestURI().getRawQuery();
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req(ex.getRequestMethod(), path, query, ex.getRequestHeaders().getFirst("Authorization"),
                    ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
            if (path.equals(STOP_PATH)) {
                body = new byte[0];
                new Thread(LocalApiServer::stop).start();
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = StaticContent.png(path, r);
            } else if (path.startsWith("/web/")) {
                type = "text/html; charset=utf-8";
                body = StaticContent.page(this, path.substring(5), r).getBytes(StandardCharsets.UTF_8);
                if ("linkage".equals(r.p("next"))) {
                    // The agreement page, once accepted, leads on to Start's linkage page.
                    status = 302;
                    ex.getResponseHeaders().set("Location", startValues.getOrDefault("start_linkage_url",
                            data("start.json").getAsJsonObject().get("start_linkage_url").getAsString()));
                }
            } else {
                body = GSON.toJson(dispatch(r)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            type = json;
            body = GSON.toJson(f.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            type = json;
            body = GSON.toJson(errorBody(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + (query == null ? "" : "?" + query) + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** /v1/uq/<country>/<area>/<operation>[/<path params>]: dispatched by operation name, any verb. */
    private Object dispatch(Req r) throws Fail {
        if (r.segments.length < 5 || !"v1".equals(r.segments[0])) {
            throw new Fail(404, "no such path: " + r.path);
        }
        Route route = mRoutes.get(r.segments[4]);
        if (route == null) {
            throw new Fail(404, "no such operation: " + r.segments[4]);
        }
        Integer fail = mFailNext.remove(r.segments[4]);
        if (fail != null) {
            throw new Fail(fail, "failure set by a test");
        }
        if (route.auth) {
            String token = r.token();
            if (token == null || !tokens.contains(token)) {
                throw new Fail(401, token == null ? "access token required" : "invalid access token");
            }
        }
        return route.op.handle(r);
    }

    /** A parsed request: path segments and the parameters of the query string and a form body. */
    static final class Req {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        private final String mAuthorization;

        Req(String method, String path, String query, String authorization, byte[] body, String contentType) {
            this.method = method;
            this.path = path;
            segments = path.replaceAll("^/+|/+$", "").split("/");
            mAuthorization = authorization;
            parse(query);
            if (body.length > 0 && (contentType == null || !contentType.contains("json"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** The first value of a parameter, or null when absent or empty. */
        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() || v.get(0).isEmpty() ? null : v.get(0);
        }

        /** The first of several parameter names that is present. */
        String any(String... names) {
            for (String n : names) {
                if (p(n) != null) return p(n);
            }
            return null;
        }

        /** Every value of a parameter, comma-separated values split. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, Collections.emptyList())) {
                for (String part : v.split(",")) {
                    if (!part.trim().isEmpty()) out.add(part.trim());
                }
            }
            return out;
        }

        long num(String name, long def) throws Fail {
            String v = p(name);
            try {
                return v == null ? def : Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad number in " + name + ": " + v);
            }
        }

        /** The n-th path parameter after the operation name, or null. */
        String pathParam(int n) {
            return segments.length > 5 + n ? segments[5 + n] : null;
        }

        /** The access token: query or form parameter access_token, or an "Authorization: Bearer" header. */
        String token() {
            String t = p("access_token");
            if (t == null && mAuthorization != null && mAuthorization.startsWith("Bearer ")) {
                t = mAuthorization.substring(7).trim();
            }
            return t;
        }

        String require(String name) throws Fail {
            String v = p(name);
            if (v == null) throw new Fail(400, "missing parameter " + name);
            return v;
        }
    }
}
