package com.dorritor.ja.catalogue.components.limited_webview.tutorial;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.core.limited.BaseWebFragment;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class TutorialFragment extends BaseWebFragment {

    /**
     * The page URL comes from the cached start data key "tutorial_url".
     */
    public TutorialFragment() {

        Bundle args = new Bundle();
        MobileAppModel model = MobileAppModel.getInstance();
        args.putString("url", model.getCachedStart().get("tutorial_url"));
        setArguments(args);
    }

    @Override
    @Nullable
    public String getScreenName() {
        MobileAppModel model = MobileAppModel.getInstance();
        // Reads the cached URL again instead of the fragment arguments. A null URL gives a null
        // name.
        String url = model.getCachedStart().get("tutorial_url");
        if (url == null) return null;

        Uri uri = Uri.parse(url);
        // For ".../t?uqapp_title=Intro" the name is "Intro". Without that parameter it is null.
        String uqappTitle = uri.getQueryParameter("uqapp_title");
        return uqappTitle;
    }

    @Override
    @NonNull
    public String getPageType() {
        return "tutorial";
    }
}
