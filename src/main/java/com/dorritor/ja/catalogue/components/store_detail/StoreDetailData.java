/*
 * Copies the fields that the store detail screen needs from one StoreDetails.Result into an
 * immutable, serializable holder. Any field may be null. Two values are derived on each call: the
 * description joins the non-empty text parts, and the coordinates are parsed from the stored
 * strings.
 */
package com.dorritor.ja.catalogue.components.store_detail;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.store.StoreDetails;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/** The values of one store-detail result that the store detail screen's buttons use. */
public class StoreDetailData implements Serializable {

    @Nullable
    private final String phone;
    @Nullable
    private final String storeName;
    @Nullable
    private final String recruitLink;
    @Nullable
    private final String recruitLinkRegional;
    /**
     * The coordinates are kept as the API's strings and are parsed only in getLatLngNoFallback.
     */
    @Nullable
    private final String lat;
    @Nullable
    private final String lon;
    @Nullable
    private final String address;
    @Nullable
    private final String openHours;
    @Nullable
    private final String news;

    public StoreDetailData(@NonNull StoreDetails.Result result) {
        phone = result.phone;
        storeName = result.store_name;
        recruitLink = result.recruit_url;
        recruitLinkRegional = result.regional_recruit_url;
        lat = result.lat;
        lon = result.lon;
        address = result.address;
        openHours = result.open_hours;
        news = result.news;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    @Nullable
    public String getStoreName() {
        return storeName;
    }

    @Nullable
    public String getRecruitLink() {
        return recruitLink;
    }

    @Nullable
    public String getRecruitLinkRegional() {
        return recruitLinkRegional;
    }

    /** The address, opening hours and news shown on the detail screen, in that order; null ones are left out. */
    @NonNull
    public String getDescription() {
        final StringBuilder text = new StringBuilder();
        // Parts are separated by one blank line, and empty strings are skipped like nulls; for
        // example, address "A", null hours and news "N" give "A\n\nN". With every part missing,
        // the result is "".
        for (String part : new String[]{address, openHours, news}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? "\n\n" : "").append(part);
            }
        }
        return text.toString();
    }

    /** The store's coordinates, or null when they are missing or not numbers. */
    @Nullable
    public LatLng getLatLngNoFallback() {
        // Both values must be present; a single coordinate gives null.
        if (lat == null || lon == null) {
            return null;
        }
        try {
            // For example, "35.68" and "139.76" parse to a LatLng, while "" or "abc" throw
            // NumberFormatException and give null.
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
