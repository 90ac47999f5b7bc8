/*
 * Types the gadget availability list and answers, by name, whether a gadget is switched on.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * Which optional features ("gadgets", e.g. "iq") are available.
 */
public class Gadget extends ApiResponse {
    public Item[] gadgets;

    public static class Item implements Serializable {
        public String name;
        /** 1 when available. */
        public int available;
    }

    /**
     * Returns the answer for the first entry with the given name and skips null entries. A missing
     * list or name gives false, and available 2 also gives false, since only 1 counts.
     */
    public boolean isAvailable(@NonNull String name) {
        if (gadgets != null) {
            for (Item item : gadgets) {
                if (item != null && name.equals(item.name)) {
                    return item.available == 1;
                }
            }
        }
        return false;
    }
}
