/*
 * An area code plus a display name. The shared UNSPECIFIED instance leaves both null and is
 * matched with ==.
 */
package com.dorritor.ja.catalogue.models.api.store;

import java.io.Serializable;

/**
 * A searchable area (prefecture); UNSPECIFIED stands for "no area" and is compared by reference.
 */
public class StoreArea implements Serializable {
    public static final StoreArea UNSPECIFIED = new StoreArea();

    public String code;
    public String name;
}
