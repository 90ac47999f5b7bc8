/*
 * Turns off search only, so the screen shows zero results, runs no search and skips the favorites
 * refresh.
 */
package com.dorritor.ja.catalogue.components.search.items.common;

/** The item search screen without usable search parameters: it shows no results and searches nothing. */
public class EmptyResultsFragment extends ItemResultsFragment {

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
}
