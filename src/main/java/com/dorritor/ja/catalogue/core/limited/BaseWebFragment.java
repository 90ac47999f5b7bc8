/*
 * Gives each launch-gate web page a WebViewClient that watches navigations. On an agreement page,
 * a link to Start's linkage URL is not loaded; the page is replaced by the native LinkageFragment
 * in the current tab. Every other URL, and every URL on a non-agreement page, falls through to
 * AppWebViewClient's normal handling.
 */
package com.dorritor.ja.catalogue.core.limited;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementFragment;
import com.dorritor.ja.catalogue.components.limited_webview.login.LinkageFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

/**
 * A web page shown by the launch-gate screens. It is never a pager page, so it loads as soon as
 * its view exists; subclasses put the page URL into the argument "url". Once accepted, the
 * agreement page leads on to Start's "start_linkage_url": the screen then shows LinkageFragment
 * in its place.
 */
public abstract class BaseWebFragment extends WebViewFragment {

    public BaseWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The new client replaces any client already set on the WebView that the base class
        // inflated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((WebView) view.findViewById(R.id.webView)).setWebViewClient(new AppWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Start is read on every navigation, so a content reload that changes the linkage
                // URL takes effect without recreating the view.
                String linkageUrl = MobileAppModel.getInstance().getCachedStart().get("start_linkage_url");
                // TextUtils.equals needs an exact string match, so a URL that differs only by a
                // query or a trailing slash is loaded normally.
                if (BaseWebFragment.this instanceof AgreementFragment && TextUtils.equals(url, linkageUrl)) {
                    getNavigator().showFragmentInCurrentTab(new LinkageFragment());
                    // True stops the WebView from loading the linkage URL itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });
        return view;
    }
}
