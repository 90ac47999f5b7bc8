/*
 * StoreModel sends storeNo and the lowercased language name; a null language is sent as default.
 */
package com.dorritor.ja.catalogue.models.api.store;

/**
 * The store-detail request: the store number and the language of the texts.
 */
public class StoreDetailRequest {
    public enum StoreLanguage {
        Local, English, Default
    }

    public int storeNo;
    public StoreLanguage language = StoreLanguage.Default;
}
