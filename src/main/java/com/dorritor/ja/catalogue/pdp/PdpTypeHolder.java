/*
 * Keeps a product page's type, keyword and category strings, each filled from a Bundle or a link,
 * and builds transition URIs that carry a pdp_type parameter.
 */
package com.dorritor.ja.catalogue.pdp;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

import java.io.Serializable;

/**
 * PDP类型信息保存类(Serializable)
 * 未取得时默认值为「ec」
 */
public class PdpTypeHolder implements Serializable {

    protected String mPDPType;

    protected String mPDPTypeKeyword;

    protected String mPDPTypeCategory;

    private String getPDPType(@Nullable Bundle bundle, String keyName) {
        if (null == bundle) {
            return "ec";
        }

        // A non-empty "scheme:pdp_type" wins over keyName for all three Bundle setters:
        // {scheme:pdp_type="", pdp_type_category="food"} gives "food", while scheme:pdp_type="x"
        // gives "x" for type, keyword and category alike.
        String pdpType = bundle.getString("scheme:pdp_type", "");
        pdpType = pdpType.isEmpty() ? bundle.getString(keyName, "") : pdpType;

        return TextUtils.isEmpty(pdpType) ? "ec" : pdpType;
    }

    /**
     * An empty link or an empty value gives "ec". Without a "pdp_type" query parameter, the text
     * between the first and second "=" is used, e.g. "x?kind=abc" gives "abc"; a link without "="
     * gives "ec".
     */
    private String getPDPTypeWithLink(@Nullable String link) {
        if (TextUtils.isEmpty(link)) {
            return "ec";
        }
        Uri uri = Uri.parse(link);
        String pdpType = uri.getQueryParameter("pdp_type");
        if(pdpType==null){
            //no query parameter: take the value after "="
            String[] loc = link.split("=");
            pdpType = loc.length > 1 ? loc[1] : null;
        }

        return TextUtils.isEmpty(pdpType) ? "ec" : pdpType;
    }

    public String getPDPTypeKeyword() {
        return mPDPTypeKeyword;
    }

    /**
     * Appends transition and then pdp_type to the given url through the builder and returns the
     * built Uri.
     */
    protected Uri getPdpTransitionUrl(@NonNull String url, @NonNull String transition, String pdpType)
    {
        WebSchemeHandler.UrlBuilder urlBuilder = new WebSchemeHandler.UrlBuilder(url);
        urlBuilder.appendParam("transition", transition);
        urlBuilder.appendParam("pdp_type", pdpType);

        return urlBuilder.build();
    }

    public void setPDPType(@Nullable Bundle bundle) {
        // Bundle keys used: pdp_type here, then pdp_type_category and pdp_type_keyword below, each
        // overridden by scheme:pdp_type.
        mPDPType = getPDPType(bundle, "pdp_type");
    }

    public void setPDPType(@NonNull String pdpType) {
        // Stored as given, without the "ec" fallback, so an empty string stays empty.
        mPDPType = pdpType;
    }

    public void setPDPTypeCategory(@Nullable Bundle bundle) {
        mPDPTypeCategory = getPDPType(bundle, "pdp_type_category");
    }

    public void setPDPTypeCategoryWithLink(@Nullable String link) {
        mPDPTypeCategory = getPDPTypeWithLink(link);
    }

    public void setPDPTypeKeyword(@Nullable Bundle bundle) {
        mPDPTypeKeyword = getPDPType(bundle, "pdp_type_keyword");
    }

    public void setPDPTypeKeywordWithLink(@Nullable String link) {
        mPDPTypeKeyword = getPDPTypeWithLink(link);
    }

}
