/*
 * Contract for area choosers: the names and the areas share one index order.
 */
package com.dorritor.ja.catalogue.models.api.store;

import androidx.annotation.NonNull;

/**
 * Area names for a chooser, and the area at a chosen index (same order).
 */
public interface PrefectureList {
    @NonNull
    CharSequence[] getNames();

    StoreArea getAreaByIndex(int index);
}
