/*
 * Value object for the store being checked in: a required store number and a six-character store
 * id that is never null. It is built from a store search entry or from link arguments whose keys
 * carry a prefix. addQueryTo writes both values into a link.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

import java.io.Serializable;

/**
 * The store being checked in, built from a search result or from a check-in link's arguments, and
 * written back into a link as the query parameters "store_no" and "ims_store_id".
 */
public class CheckInStore implements Serializable {

    private static final String KEY_STORE_NO = "store_no";
    private static final String KEY_IMS_STORE_ID = "ims_store_id";

    @NonNull
    private final String storeNo;
    /** The six-character store id of the catalog's store-specific product URL. */
    public final String imsStoreId6;

    private CheckInStore(@NonNull String storeNo, @Nullable String imsStoreId6) {
        this.storeNo = storeNo;
        // A missing id becomes "", so addQueryTo always writes both parameters.
        this.imsStoreId6 = imsStoreId6 != null ? imsStoreId6 : "";
    }

    @NonNull
    public static CheckInStore createFrom(@NonNull StoreList.Result.Store store) {
        // The store_id value is turned into its string form to serve as the store number.
        return new CheckInStore(String.valueOf(store.store_id), store.ims_store_id);
    }

    /** The store named by the prefixed arguments, or null when they carry none. */
    @Nullable
    public static CheckInStore createFrom(@NonNull Bundle args, @NonNull String keyPrefix) {
        final String storeNo = args.getString(keyPrefix + KEY_STORE_NO);
        // An empty or absent store number means no store. For a prefix p, the keys read are p +
        // "store_no" and p + "ims_store_id".
        if (TextUtils.isEmpty(storeNo)) {
            return null;
        }
        return new CheckInStore(storeNo, args.getString(keyPrefix + KEY_IMS_STORE_ID));
    }

    public void addQueryTo(@NonNull WebSchemeHandler.UrlBuilder builder) {
        builder.replaceParam(KEY_STORE_NO, storeNo);
        builder.replaceParam(KEY_IMS_STORE_ID, imsStoreId6);
    }

    @NonNull
    public String getStoreNo() {
        return storeNo;
    }
}
