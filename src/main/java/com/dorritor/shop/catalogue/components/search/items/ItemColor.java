/*
 * An immutable, serializable value with two public final fields, so it can travel as a Bundle
 * extra; imageUrl may be null.
 */
package com.dorritor.shop.catalogue.components.search.items;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/** One colour swatch of a product: its two-digit colour code and its chip image. */
public class ItemColor implements Serializable {

    public final String code;
    public final String imageUrl;

    public ItemColor(@NonNull String code, @Nullable String imageUrl) {
        this.code = code;
        this.imageUrl = imageUrl;
    }
}
