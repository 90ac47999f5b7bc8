/*
 * Creates ItemResultsFragment instances that carry the search parameters as a serializable
 * argument under ARG_SEARCH_PARAMETERS. It also reads the optional small-category setting from a
 * link's arguments into SearchArguments. Every member is static, and the private constructor keeps
 * the class from being instantiated.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.search.items.common.ItemResultsFragment;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;

import java.io.Serializable;

/** Builds the item results screen with the search parameters in its arguments. */
public final class ItemResultsFactory {

    /** Argument key of the search parameters. */
    public static final String ARG_SEARCH_PARAMETERS = "search_parameters";

    /** Settings of a results screen read from its arguments. */
    public static class SearchArguments implements Serializable {
        /** The online category searched when the search names none. */
        public String smallCategoryId;

        /**
         * Always returns an object; when the Bundle is null or has no scheme:small_category_id
         * key, smallCategoryId stays null.
         */
        @NonNull
        public static SearchArguments from(@Nullable Bundle args) {
            final SearchArguments arguments = new SearchArguments();
            if (args != null) {
                arguments.smallCategoryId = args.getString("scheme:small_category_id");
            }
            return arguments;
        }
    }

    private ItemResultsFactory() {
    }

    @NonNull
    public static ItemResultsFragment create(@NonNull SearchParameters parameters) {
        final ItemResultsFragment fragment = new ItemResultsFragment();
        final Bundle args = new Bundle();
        // The fragment receives its parameters only through this argument, so SearchParameters
        // must be Serializable for putSerializable to accept it.
        args.putSerializable(ARG_SEARCH_PARAMETERS, parameters);
        fragment.setArguments(args);
        return fragment;
    }
}
