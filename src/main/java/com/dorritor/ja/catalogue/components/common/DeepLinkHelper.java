/*
 * Builds item-detail deep-link URIs from URL templates in the cached start configuration.
 * buildDeepLink takes the check-in path when CheckInManager reports a checked-in store and the
 * plain product path otherwise. Both replace placeholders, set the transition through
 * applyTransition and append on_destroy=update_collection_item before UrlBuilder builds the Uri.
 */
package com.dorritor.ja.catalogue.components.common;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.check_in.CheckInManager;
import com.dorritor.ja.catalogue.components.check_in.CheckInStore;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler.UrlBuilder;

public class DeepLinkHelper {

    /**
     * Type 1 sets transition=push and type 2 sets transition=modal; any other type leaves the
     * URL's parameters as they are.
     */
    public static void applyTransition(UrlBuilder builder, int type) {
        String transition;

        switch (type) {
            case 1:
                transition = "push";
                break;
            case 2:
                transition = "modal";
                break;
            default:
                return;
        }

        builder.replaceParam("transition", transition);
    }

    @Nullable
    public static Uri buildDeepLink(@NonNull final String productId, int type) {
        final CheckInStore checkInStore = CheckInManager.getInstance().getCheckedInStore();
        if (checkInStore == null) {
            return buildProductUri(productId, type);
        }

        // Can be null: a check-in transition type other than 1 or 2 does not fall back to the
        // product URI.
        return buildCheckInUri(productId, checkInStore, type);
    }

    @Nullable
    public static Uri buildCheckInUri(@NonNull final String productId, @NonNull final CheckInStore checkInStore, int type) {
        String webURLString;

        // Type 1 uses catalog_pdp_url unchanged; type 2 uses item_detail_base_url with
        // inventory_search_param added to its query.
        final int checkInTransitionType = MobileAppModel.getInstance().getCachedStart().getInt("checkin_transition_type");
        switch (checkInTransitionType) {
            case 1: {
                webURLString = MobileAppModel.getInstance().getCachedStart().get("catalog_pdp_url");
                break;
            }
            case 2: {
                webURLString = MobileAppModel.getInstance().getCachedStart().get("item_detail_base_url");

                final String checkInParam = MobileAppModel.getInstance().getCachedStart().get("inventory_search_param");
                // Joins with & when the template already has a query and with ? otherwise, e.g.
                // /item?a=1 becomes /item?a=1&p but /item becomes /item?p.
                if (webURLString.contains("?"))
                    webURLString = webURLString + "&" + checkInParam;
                else
                    webURLString = webURLString + "?" + checkInParam;
                break;
            }
            default:
                return null;
        }

        // String.replace is literal and replaces every occurrence of each placeholder.
        webURLString = webURLString.replace("__PRODUCT__", productId);
        webURLString = webURLString.replace("__CHECKIN_STOREID__", checkInStore.imsStoreId6);

        UrlBuilder builder = new UrlBuilder(webURLString);
        applyTransition(builder, type);
        builder.appendParam("on_destroy", "update_collection_item");
        return builder.build();
    }

    public static Uri buildProductUri(@NonNull String productId, int type) {
        String URL = MobileAppModel.getInstance().getCachedStart().get("item_detail_base_url");
        URL = URL.replace("__PRODUCT__", productId);

        UrlBuilder builder = new UrlBuilder(URL);
        applyTransition(builder, type);
        builder.appendParam("on_destroy", "update_collection_item");
        return builder.build();
    }
}
