/*
 * Immutable, serializable pairing of a card kind with an optional flyer, set once by the
 * constructor and read through the two getters.
 */
package com.dorritor.ja.catalogue.components.axes.chirashi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

import java.io.Serializable;

/** One flyer or store news card: its kind and its flyer. */
public class ChirashiData implements Serializable {

    public enum ChirashiType {
        /** The shop's flyer. */
        Chirashi,
        /** News of the favourite stores. */
        MyStoreNews,
        /** News of the checked-in store. */
        StoreNews
    }

    /**
     * Never null; picks which of the three card kinds this entry is.
     */
    @NonNull
    private final ChirashiType type;
    /**
     * May be null, in which case ChirashiRenderer draws a card with no title, no image and no tap
     * action.
     */
    @Nullable
    private final Chirashi content;

    public ChirashiData(@NonNull ChirashiType type, @Nullable Chirashi content) {
        this.type = type;
        this.content = content;
    }

    @NonNull
    public ChirashiType getType() {
        return type;
    }

    @Nullable
    public Chirashi getContent() {
        return content;
    }
}
