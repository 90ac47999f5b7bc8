/*
 * A tagged union for the rows of the checked-in store list: a kind plus one untyped content
 * object, built only through the static factories, each of which pairs its kind with one content
 * type. Each getter casts the content only when the kind matches and returns null otherwise. An
 * adapter therefore switches on getKind and then calls the matching getter.
 */
package com.dorritor.ja.catalogue.components.check_in;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;
import com.dorritor.ja.catalogue.models.api.mobileapp.CheckInLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;

import java.io.Serializable;

/**
 * One row of the checked-in store screen: the store photo, an action tile of the check-in layout,
 * the store news header, a store news card, or an include-area block.
 */
public class CheckInItem implements Serializable {

    public enum ItemKind {
        StoreImage, CheckInLayout, StoreNewsLabel, StoreNewsData, IncludeArea
    }

    @NonNull
    private final ItemKind kind;
    /**
     * Holds a String, an Icon, a Chirashi or a column grid, depending on kind. The private
     * constructor makes the factories the only writers, which keeps the casts in the getters
     * consistent. Serializing a row also requires its content object to be serializable.
     */
    private final Object content;

    private CheckInItem(@NonNull ItemKind kind, @Nullable Object content) {
        this.kind = kind;
        this.content = content;
    }

    @NonNull
    static CheckInItem storeImage(@Nullable String url) {
        return new CheckInItem(ItemKind.StoreImage, url);
    }

    @NonNull
    static CheckInItem checkInLayout(@NonNull CheckInLayout.Result.Icon icon) {
        return new CheckInItem(ItemKind.CheckInLayout, icon);
    }

    @NonNull
    static CheckInItem storeNewsLabel(@Nullable String label) {
        return new CheckInItem(ItemKind.StoreNewsLabel, label);
    }

    @NonNull
    static CheckInItem storeNewsData(@NonNull Chirashi news) {
        return new CheckInItem(ItemKind.StoreNewsData, news);
    }

    @NonNull
    static CheckInItem includeArea(@NonNull IncludeAreaLayout.Results.IncludeAreaColumn[][] grid) {
        // The grid array is stored by reference; later changes to it show in this row.
        return new CheckInItem(ItemKind.IncludeArea, grid);
    }

    @NonNull
    public ItemKind getKind() {
        return kind;
    }

    @Nullable
    public String getStoreImageUrl() {
        return kind == ItemKind.StoreImage ? (String) content : null;
    }

    public CheckInLayout.Result.Icon getCheckInLayoutIcon() {
        return kind == ItemKind.CheckInLayout ? (CheckInLayout.Result.Icon) content : null;
    }

    public String getStoreNewsLabel() {
        return kind == ItemKind.StoreNewsLabel ? (String) content : null;
    }

    /** The store news flyer of a news card. */
    public Chirashi getStoreNewsData() {
        return kind == ItemKind.StoreNewsData ? (Chirashi) content : null;
    }

    @Nullable
    public IncludeAreaLayout.Results.IncludeAreaColumn[][] getIncludeArea() {
        return kind == ItemKind.IncludeArea ? (IncludeAreaLayout.Results.IncludeAreaColumn[][]) content : null;
    }
}
