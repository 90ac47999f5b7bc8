package com.dorritor.ja.catalogue.core.limited;

import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;

/**
 * A web page shown by the launch-gate screens. It is never a pager page, so it loads as soon as
 * its view exists; subclasses put the page URL into the argument "url".
 */
public abstract class BaseWebFragment extends WebViewFragment {

    public BaseWebFragment() {
    }
}
