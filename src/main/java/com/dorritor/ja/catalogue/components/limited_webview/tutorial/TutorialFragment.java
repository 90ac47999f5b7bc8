package com.dorritor.ja.catalogue.components.limited_webview.tutorial;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.core.limited.BaseWebFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

public class TutorialFragment extends BaseWebFragment {

    /**
     * The page URL comes from the cached start data key "tutorial_url"; null while no start data
     * is cached.
     */
    public TutorialFragment() {

        Bundle args = new Bundle();
        MobileAppModel model = MobileAppModel.getInstance();
        Start start = model.getCachedStart();
        args.putString("url", start != null ? start.get("tutorial_url") : null);
        setArguments(args);
    }

    @Override
    @Nullable
    public String getScreenName() {
        MobileAppModel model = MobileAppModel.getInstance();
        // Reads the cached URL again instead of the fragment arguments. A null URL, or no cached
        // start data, gives a null name.
        Start start = model.getCachedStart();
        String url = start != null ? start.get("tutorial_url") : null;
        if (url == null) return null;

        Uri uri = Uri.parse(url);
        // For ".../t?uqapp_title=Intro" the name is "Intro". Without that parameter it is null.
        return uri.getQueryParameter("uqapp_title");
    }

    @Override
    @NonNull
    public String getPageType() {
        return "tutorial";
    }
}
