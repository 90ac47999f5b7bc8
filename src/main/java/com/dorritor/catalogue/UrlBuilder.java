/*
 * Builds the mobile app API base URL by appending the API version, a fixed uq segment and the
 * lowercased country to the endpoint resource, each followed by a slash. No slash is inserted
 * before the version, so the endpoint resource supplies its own trailing separator. Example: an
 * endpoint E, version V and country "DE" give E + "V/uq/de/".
 */
package com.dorritor.catalogue;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.de2.catalogue.R;

public class UrlBuilder {

    @NonNull
    public static String getEndpointUrl(Context context) {
        StringBuilder sb = new StringBuilder(
                context.getResources().getString(R.string.endpoint_mobileapp));
        sb.append(
                getApiVersion()).append("/");
        sb.append("uq")
                .append("/");
        sb.append(getCountryLower())
                .append("/");

        return sb.toString();
    }

    private static String getCountry() {
        return Config.getInstance().getCountry();
    }

    private static String getCountryLower() {
        // toLowerCase() without arguments uses the device default locale.
        return getCountry().toLowerCase();
    }

    private static String getApiVersion() {
        return Config.getInstance().getApiVersion();
    }
}
