/*
 * Exercises WebViewFragment inside a full app launch against LocalApiServer. open must run first.
 * It launches the app through AppStart.Host, waits for MainActivity, the cached Start and finished
 * startup, then routes a web URL through the navigator. It keeps the resulting fragment and its
 * WebView in fields that every helper reads. follow, nextStarted and bridge then act on the shadow
 * WebView's clients as a page would, idling the main looper so posted work finishes before
 * assertions.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.catalogue.lifecycle.WebAnalyticsBridge;
import com.dorritor.de2.catalogue.BuildConfig;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.startup.StartupManager;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.permission.CameraStoragePermission;
import com.dorritor.shop.catalogue.components.search.items.ItemSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localapi.LocalApiServer;

/** Web pages inside the app: the page, its links, its bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * This is the base URL for the tests' pages; links and relative paths below are built by
     * appending to it.
     */
    private static final String PAGE = "http://127.0.0.1:18380/web/page";

    private AppStart.Host host;
    private WebViewFragment fragment;
    private WebView webView;

    /** Launches the app, then opens url as a web page the way a link does. */
    private void open(String url) throws Exception {
        // The server is reset on every open so no server state carries between tests.
        LocalApiServer.start().reset();
        host = new AppStart.Host();
        host.launch();
        // Waiting for the cached Start matters. Until it exists, WebSchemeHandler.isValidDomain
        // rejects every domain, as noDomainAllowedBeforeStart shows.
        host.waitUntil("start", () -> host.top() instanceof MainActivity
                && MobileAppModel.getInstance().getCachedStart() != null
                && StartupManager.isStartupComplete(), 30000);
        // The URL is wrapped by UrlBuilder and handed to the navigator as a web link, which opens
        // WebViewContainerActivity.
        navigator().handleUri(new WebSchemeHandler.UrlBuilder(url).build());
        host.waitUntil("web page", () -> host.top() instanceof WebViewContainerActivity, 10000);
        // The fragment sits in that activity's mainContents container, and the WebView is looked
        // up in the fragment's view.
        fragment = (WebViewFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.mainContents);
        webView = fragment.getView().findViewById(R.id.webView);
    }

    private com.dorritor.catalogue.presentation.TransitionManager navigator() {
        return ((BaseActivity) host.top()).getNavigator();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The page follows url: true when the app took it over. */
    private boolean follow(String url) {
        // True means the app handled the URL itself; false leaves the WebView to load it in place.
        boolean handled = web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Idling runs work the client posted, such as title changes or activity starts, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The next activity the app started (before the host starts it). */
    private Intent nextStarted() {
        // The looper is idled first so starts posted to it are recorded; null means nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls a bridge service as a page does and waits for the reply to reach the page. */
    private String bridge(String service, String query) throws Exception {
        // This is the last script before the call. The wait below needs a different script, so a
        // reply identical to the previous one would time out.
        String before = web().getLastEvaluatedJavascript();
        // The callback is named after the service, so the reply arrives as a call to that
        // function.
        assertTrue(follow("appbridge://" + service + "?" + query + "&callback=" + service));
        // One simulated second of main-looper time lets delayed replies run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitUntil(service + " reply", () -> web().getLastEvaluatedJavascript() != null
                && !web().getLastEvaluatedJavascript().equals(before), 10000);
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(service + "(") && js.endsWith(");"));
        // Strips the call wrapper: activityTitle({"succeeded":true}); gives {"succeeded":true}.
        return js.substring(service.length() + 1, js.length() - 2);
    }

    @Test
    public void pageLoadsAndFollowsItsLinks() throws Exception {
        open(PAGE + "?uqapp_title=Hello");
        // The uqapp_title parameter is removed before loading: the page loads as bare PAGE and its
        // value becomes the title.
        assertEquals(PAGE, web().getLastLoadedUrl());
        assertEquals("Hello", fragment.getNavigationState().getTitle());

        // a link with a title parameter sets the screen title, then loads in place
        assertTrue(!follow(PAGE + "/next?uqapp_title=Next"));
        // The same rule applies to a followed link. Its title Next is set and follow returns
        // false, so the WebView loads the link itself.
        assertEquals("Next", fragment.getNavigationState().getTitle());

        // window.open with a relative URL loads next to the current page
        ((WebViewFragment) web().getJavascriptInterface("activity")).open("other.html", PAGE + "/a/b.html");
        // The interface named activity is the fragment. other.html is resolved against
        // PAGE/a/b.html by replacing the last segment, giving PAGE/a/other.html.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE + "/a/other.html", web().getLastLoadedUrl());

        // a load error, or no connection, shows the offline page
        web().getWebViewClient().onReceivedError(webView, -2, "failed", PAGE + "/x");
        // Error code -2 swaps in the bundled offline page. reloadCurrentPage then loads the failed
        // PAGE/x, not the offline page.
        assertEquals("file:///android_asset/offline.html", web().getLastLoadedUrl());
        fragment.reloadCurrentPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE + "/x", web().getLastLoadedUrl());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, onPageStarted also redirects to the offline page. A WebView
        // subclass records loadUrl because it is not the shadowed view.
        shadowOf(cm).setActiveNetworkInfo(null);
        final List<String> loads = new ArrayList<>();
        WebView recorder = new WebView(host.top()) {
            @Override
            public void loadUrl(String url) {
                loads.add(url);
            }
        };
        web().getWebViewClient().onPageStarted(recorder, PAGE + "/y", null);
        assertEquals("file:///android_asset/offline.html", loads.get(0));

        // an app link opens its screen
        assertTrue(follow("uniqloapp://itemsearch?q=shirt"));
        host.waitUntil("item search", () -> host.top() instanceof ItemSearchActivity, 10000);
    }

    @Test
    public void backGoesBackInThePageAndItem3Reloads() throws Exception {
        open(PAGE);
        // the page and two links followed in it
        for (String url : new String[] {PAGE, PAGE + "/a", PAGE + "/b"}) {
            // History becomes PAGE, PAGE/a, PAGE/b, with PAGE/b current.
            web().pushEntryToHistory(url);
        }
        Activity screen = host.top();
        // Back with history moves the WebView one entry back instead of finishing the screen.
        screen.onBackPressed();
        assertEquals(PAGE + "/a", webView.getUrl());
        assertTrue(!screen.isFinishing());

        // item 3 says what it does and leaves the offline page for the page that failed
        assertEquals("Neu laden", ((BaseActivity) screen).getToolbar().getMenu().findItem(3).getTitle().toString());
        web().getWebViewClient().onReceivedError(webView, -2, "failed", PAGE + "/x");
        // After a load error, clicking item 3 reloads the URL that failed, PAGE/x.
        assertTrue(shadowOf(screen).clickMenuItem(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE + "/x", web().getLastLoadedUrl());
    }

    @Test
    public void externalLinksOpenTheirApps() throws Exception {
        open(PAGE);
        // allow-listed link with browser_flg: the browser, without the flag
        assertTrue(follow("http://127.0.0.1:18380/shop?browser_flg=1&a=b"));
        // browser_flg=1 on an allowed host hands the link to a browser with only that parameter
        // removed: ?browser_flg=1&a=b becomes ?a=b.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18380/shop?a=b", browser.getDataString());
        // not allow-listed: dropped
        assertTrue(follow("http://www.example.net/?browser_flg=1"));
        // The disallowed link is still reported as handled, so the WebView does not load it, yet
        // nothing is started.
        assertNull(nextStarted());

        // mailto links become ACTION_SENDTO with the URI unchanged.
        assertTrue(follow("mailto:shop@example.com"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@example.com", mail.getDataString());

        // market links are started with their URI kept as is.
        assertTrue(follow("market://details?id=com.example.scanner"));
        assertEquals("market://details?id=com.example.scanner", nextStarted().getDataString());

        assertTrue(follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent intent = nextStarted();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scanner", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void contactEmailOpensTheMailApp() throws Exception {
        open(PAGE);
        // The contact_email app link opens ACTION_SENDTO with a bare mailto: URI, with the support
        // address as the first EXTRA_EMAIL entry.
        navigator().handleUri(Uri.parse("uniqloapp://contact_email"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void uploadChoosesAFileForThePage() throws Exception {
        open(PAGE);
        // The permissions are granted up front so the chooser opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        // A one-element holder lets the anonymous callback store the value it receives.
        final Uri[][] chosen = new Uri[1][];
        web().getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        Intent chooser = shadowOf(host.top()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Request code 1000 belongs to the chooser. A RESULT_OK data URI reaches the page's
        // callback as a one-element array.
        fragment.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        assertEquals(Uri.parse("content://photos/1"), chosen[0][0]);

        // cancelled: the page gets no file
        web().getWebChromeClient().onShowFileChooser(webView, value -> chosen[0] = value, null);
        // A cancelled result gives the callback null, overwriting the earlier array.
        fragment.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    /** With the camera already allowed only storage is asked; its "don't ask again" reads as permanent. */
    @Test
    public void storageDeniedForGoodWhileCameraIsHeld() throws Exception {
        open(PAGE);
        // The camera is granted, so the request covers storage only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A rationale of true before the request and false after the denial is how Android reports
        // "don't ask again". The listener therefore gets onPermanentlyDenied rather than onDenied.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final String[] outcome = new String[1];
        CameraStoragePermission permission = new CameraStoragePermission(fragment);
        permission.setListener(new CameraStoragePermission.CameraStorageListener() {
            @Override
            public void onGranted() {
                outcome[0] = "granted";
            }

            @Override
            public void onDenied() {
                outcome[0] = "denied";
            }

            @Override
            public void onPermanentlyDenied() {
                outcome[0] = "permanently denied";
            }
        });
        permission.requestPermissions();
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // The result is delivered under request code 5004.
        permission.onRequestPermissionsResult(5004, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("permanently denied", outcome[0]);
    }

    /** Keeps what the app sets for remote debugging of its web views. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * This stays null until the app calls setWebContentsDebuggingEnabled, so the check fails
         * if the call never happens.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void remoteDebuggingOnlyInDebugBuilds() throws Exception {
        open(PAGE);
        // Opening a page must pass exactly BuildConfig.DEBUG to the setter.
        assertEquals(BuildConfig.DEBUG, DebuggingShadow.debugging);
    }

    /** No domain is allowed before Start is cached. */
    @Test
    public void noDomainAllowedBeforeStart() {
        // This test runs without open, so no Start has been cached and even the local page is
        // rejected.
        assertFalse(WebSchemeHandler.isValidDomain(PAGE));
    }

    @Test
    public void pageAnalyticsGoThroughTheJsInterface() throws Exception {
        open(PAGE);
        // The analytics bridge is registered on the WebView under the name AnalyticsWebInterface.
        // logEvent takes the event name and its parameters as a JSON string.
        WebAnalyticsBridge bridge = (WebAnalyticsBridge) web().getJavascriptInterface("AnalyticsWebInterface");
        assertNotNull(bridge);
        bridge.logEvent("add_to_cart", "{\"value\":12.5}");
        // jsonToBundle is private, so it is reached by reflection.
        Method toBundle = WebAnalyticsBridge.class.getDeclaredMethod("jsonToBundle", String.class);
        toBundle.setAccessible(true);
        Bundle params = (Bundle) toBundle.invoke(bridge,
                "{\"value\":12.5,\"currency\":\"EUR\",\"n\":2,\"ok\":true,\"items\":[{\"item_id\":\"A1\",\"quantity\":1}]}");
        // Traced: 12.5 stays a double, 2 an int, EUR a string, the boolean ok is dropped, and
        // items becomes a list of Bundles.
        assertEquals(12.5, params.getDouble("value"), 0);
        assertEquals("EUR", params.getString("currency"));
        assertEquals(2, params.getInt("n"));
        assertTrue(!params.containsKey("ok"));
        assertEquals("A1", ((Bundle) params.getParcelableArrayList("items").get(0)).getString("item_id"));
        // An items array holding a non-object, or text that is not JSON, yields a wholly empty
        // Bundle rather than a partial one.
        assertTrue(((Bundle) toBundle.invoke(bridge, "{\"items\":[1]}")).isEmpty());
        assertTrue(((Bundle) toBundle.invoke(bridge, "not json")).isEmpty());
    }

    @Test
    public void bridgeReadyTitleAndLock() throws Exception {
        open(PAGE);
        // With a title parameter the call succeeds and sets the screen title; without it the reply
        // reports failure.
        assertEquals("{\"succeeded\":true}", bridge("activityTitle", "title=Sale"));
        assertEquals("Sale", fragment.getNavigationState().getTitle());
        assertEquals("{\"succeeded\":false}", bridge("activityTitle", "x=1"));

        assertEquals("{\"succeeded\":true}", bridge("userInteractionLock", "userInteractionDisabled=1&timeoutSecond=1"));
        assertEquals("{\"succeeded\":true}", bridge("ready", "a=1"));
        // an unknown service is still a bridge call: dropped
        assertTrue(follow("appbridge://unknown?callback=onReply"));
    }

    @Test
    public void bridgeFavouritesChangeTheServer() throws Exception {
        open(PAGE);
        // Without color_code the call is refused with 400 and nothing is stored.
        assertEquals("{\"status\":400,\"message\":\"invalid parameter\",\"updated\":false}",
                bridge("itemFavorite", "item_code=E450201&collectioned=true"));
        assertTrue(bridge("itemFavorite", "item_code=E450201&color_code=09&collectioned=true")
                .contains("\"status\":200"));
        // The server stores an item favourite as item code and color code joined by a hyphen, and
        // collectioned=false removes it.
        assertTrue(LocalApiServer.get().getFavorites("item").contains("E450201-09"));
        assertTrue(bridge("itemFavorite", "item_code=E450201&color_code=09&collectioned=false")
                .contains("\"updated\":true"));
        assertTrue(!LocalApiServer.get().getFavorites("item").contains("E450201-09"));

        assertTrue(bridge("styleFavorite", "style_id=S2003&collectioned=true").contains("\"status\":200"));
        assertTrue(LocalApiServer.get().getFavorites("style").contains("S2003"));
        // A style favourite needs style_id; without it the reply has status 400.
        assertTrue(bridge("styleFavorite", "collectioned=true").contains("\"status\":400"));
    }

    @Test
    public void bridgeGpsAndNotificationSettings() throws Exception {
        open(PAGE);
        // Only 0 and 1 are accepted for enabled; 2 gives status 400.
        assertEquals("{\"status\":400}", bridge("gpsSetting", "enabled=2"));
        assertEquals("{\"status\":200,\"enabled\":false}", bridge("gpsSetting", "enabled=0"));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // enabled=1 reports true once location is on and both location permissions are granted.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{\"status\":200,\"enabled\":true}", bridge("gpsSetting", "enabled=1"));

        // The notification setting reply echoes the requested state.
        assertEquals("{\"status\":200,\"enabled\":false}", bridge("notificationSetting", "enabled=0"));
        assertEquals("{\"status\":200,\"enabled\":true}", bridge("notificationSetting", "enabled=1"));
    }
}
