/*
 * Adapts an AreaList to PrefectureList, so index i in getNames matches getAreaByIndex(i).
 */
package com.dorritor.ja.catalogue.models.api.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The areas of an AreaList in server order; empty when no list is loaded.
 */
public class Prefecture implements PrefectureList {
    private final StoreArea[] mAreas;

    public Prefecture(@Nullable AreaList areaList) {
        // Any null level gives an empty array. Otherwise the AreaList's own array is kept by
        // reference.
        mAreas = areaList == null || areaList.result == null || areaList.result.areas == null
                ? new StoreArea[0] : areaList.result.areas;
    }

    @NonNull
    @Override
    public CharSequence[] getNames() {
        CharSequence[] names = new CharSequence[mAreas.length];
        for (int i = 0; i < mAreas.length; i++) {
            names[i] = mAreas[i].name;
        }
        return names;
    }

    @Override
    public StoreArea getAreaByIndex(int index) {
        // There is no bounds check: an index outside 0 to length-1 throws
        // ArrayIndexOutOfBoundsException, and on an empty list every index does.
        return mAreas[index];
    }
}
