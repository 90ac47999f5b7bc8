/*
 * Holds one item search's settings. makeSearchParameters fills them from a link's arguments, and
 * CatalogSearchModel reads them to build the query; the paging offset is left to callers.
 */
package com.dorritor.ja.catalogue.models.api.catalog_search;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * An item search: keyword, category, sort and paging offset.
 */
public class SearchParameters implements Serializable {
    public enum SortField {
        Online, SalesStart, Price
    }

    public enum SortDirection {
        Asc, Desc
    }

    public Locale locale;
    /** Paging offset. */
    public int start;
    public String q;
    public SortField sort;
    public SortDirection order;
    public String onlineCategory;
    /** True when sort and order came from a link and are still to be applied. */
    public boolean hasSchemeSearchParameters;

    /**
     * Fills the fields from a link's query parameters ("scheme:q", "scheme:category",
     * "scheme:sort", "scheme:order"); true when a keyword or category was given.
     */
    public boolean makeSearchParameters(@NonNull Bundle args) {
        // All four fields are overwritten on every call, with null for absent keys, even when the
        // result is false.
        q = args.getString("scheme:q");
        onlineCategory = args.getString("scheme:category");
        sort = parse(SortField.values(), args.getString("scheme:sort"));
        order = parse(SortDirection.values(), args.getString("scheme:order"));
        boolean usable = !TextUtils.isEmpty(q) || !TextUtils.isEmpty(onlineCategory);
        if (usable) {
            // This method never sets the flag back to false.
            hasSchemeSearchParameters = true;
        }
        return usable;
    }

    @Nullable
    private static <E extends Enum<E>> E parse(E[] values, @Nullable String name) {
        if (name != null) {
            // Underscores are dropped and case is ignored. "sales_start" and "SALESSTART" both
            // give SalesStart, "desc" gives Desc, and an unknown name gives null.
            String key = name.replace("_", "");
            for (E value : values) {
                if (value.name().equalsIgnoreCase(key)) {
                    return value;
                }
            }
        }
        return null;
    }
}
