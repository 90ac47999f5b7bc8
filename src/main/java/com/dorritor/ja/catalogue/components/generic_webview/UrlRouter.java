/*
 * Turns URLs coming from a WebView into app navigation by handing them to the hosting activity's
 * TransitionManager. shouldHandleUrl checks the URL's scheme prefix in a fixed order and returns
 * whether it consumed the URL. onOpenPush and onOpenModal rewrite the transition query parameter
 * before the navigator handles the URL. The navigator is fetched once in the constructor and
 * shared by every method.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public class UrlRouter implements UrlRouterCallbacks {

    private final Context context;
    private final TransitionManager navigator;

    /**
     * The context must be a BaseActivity; any other Context fails the cast with a
     * ClassCastException.
     */
    public UrlRouter(final Context context) {
        this.context = context;
        navigator = ((BaseActivity) context).getNavigator();
    }

    public void openMail(final String url) {
        navigator.openMailto(url);
    }

    private void openIntentUrl(final String url) {
        navigator.openIntentUri(url);
    }


    @Override
    public void onOpenInApp(final String url) {
        navigator.openUriString(url);
    }

    @Override
    public void onOpenPush(final String url) {
        if (!TextUtils.isEmpty(url)) {
            final WebSchemeHandler.UrlBuilder builder =
                    new WebSchemeHandler.UrlBuilder(url);
            // Sets the transition parameter to push before the navigator reads the URL; an empty
            // URL is ignored.
            builder.replaceParam("transition", "push");
            navigator.handleUri(builder.build());
        }
    }

    @Override
    public void onOpenModal(final String url) {
        if (!TextUtils.isEmpty(url)) {
            final WebSchemeHandler.UrlBuilder builder =
                    new WebSchemeHandler.UrlBuilder(url);
            builder.replaceParam("transition", "modal_with_push_animation");
            navigator.handleUri(builder.build());
        }
    }

    @Override
    public boolean shouldHandleUrl(final WebView view, final String url) {
        if (TextUtils.isEmpty(url))
            return false;

        // The first matching prefix wins and the URL counts as handled; an empty URL has already
        // returned false above.
        if (url.startsWith("uniqloapp:")) {
            navigator.handleUri(new WebSchemeHandler.UrlBuilder(url).build());
            return true;
        }
        if (url.startsWith("mailto:")) {
            openMail(url);
            return true;
        }
        if (url.startsWith("intent:")) {
            openIntentUrl(url);
            return true;
        }
        if (url.startsWith("market:")) {
            navigator.openViewUrl(url);
            return true;
        }

        // A URL the navigator accepts through isExtraAppScheme is also opened with openViewUrl;
        // anything else returns false and stays in the WebView.
        if (navigator != null && navigator.isExtraAppScheme(url)) {
            navigator.openViewUrl(url);
            return true;
        }

        return false;
    }
}
