/*
 * Web fragment for the account-linkage page. Its URL comes from cached start data under
 * "start_linkage_url", its screen name from that URL's "uqapp_title" parameter, and its page type
 * is reported as "tutorial".
 */
package com.dorritor.ja.catalogue.components.limited_webview.login;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.core.limited.BaseWebFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class LinkageFragment extends BaseWebFragment {

    public LinkageFragment() {

        Bundle args = new Bundle();
        MobileAppModel model = MobileAppModel.getInstance();
        // The result of getCachedStart is dereferenced directly, so start data must be cached
        // before construction.
        args.putString("url", model.getCachedStart().get("start_linkage_url"));
        setArguments(args);
    }

    @Override
    @Nullable
    public String getScreenName() {

        // The title is taken from the "uqapp_title" query parameter of the page URL
        String url = getArguments().getString("url");
        Uri uri = Uri.parse(url);
        // For a URL ending in ?uqapp_title=Link the name is Link; a URL without the parameter
        // gives null.
        String title = uri.getQueryParameter("uqapp_title");
        return title;
    }

    @Override
    @NonNull
    public String getPageType() {
        return "tutorial";
    }
}
