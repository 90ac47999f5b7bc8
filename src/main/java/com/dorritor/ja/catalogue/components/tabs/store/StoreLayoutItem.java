/*
 * One row of the store tab list: its kind and, only for MyStoreNews rows built from a Chirashi,
 * the ChirashiData that the row draws.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.axes.chirashi.ChirashiData;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

/** One row of the store tab: the server tile block, a favourite-store news card or the include area. */
public class StoreLayoutItem {

    public enum ItemKind {
        StoreLayout, MyStoreNews, IncludeArea
    }

    public final ItemKind kind;
    @Nullable
    private final ChirashiData chirashi;

    /**
     * Rows built this way have no chirashi, so getChirashiContentModel returns null, even when the
     * kind is MyStoreNews.
     */
    public StoreLayoutItem(@NonNull ItemKind kind) {
        this.kind = kind;
        this.chirashi = null;
    }

    /** A news card of a favourite store. */
    public StoreLayoutItem(@NonNull Chirashi news) {
        this.kind = ItemKind.MyStoreNews;
        this.chirashi = new ChirashiData(ChirashiData.ChirashiType.MyStoreNews, news);
    }

    public ChirashiData getChirashiContentModel() {
        return chirashi;
    }
}
