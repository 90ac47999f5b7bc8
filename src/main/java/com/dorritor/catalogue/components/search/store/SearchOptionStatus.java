/*
 * Holds the store search filters: a chosen area, a keyword and six facility check boxes.
 */
package com.dorritor.catalogue.components.search.store;

import com.dorritor.ja.catalogue.models.api.store.StoreArea;

import java.io.Serializable;

/** The state of the store search option panel, kept between openings of the panel. */
public class SearchOptionStatus implements Serializable {
    /**
     * It starts as StoreArea.UNSPECIFIED and not null, the keyword starts null, and every check
     * box starts unchecked.
     */
    public StoreArea area = StoreArea.UNSPECIFIED;
    public String searchKeyword;
    public boolean isCheckedKids;
    public boolean isCheckedBaby;
    public boolean isCheckedMaternity;
    public boolean isCheckedLarge;
    public boolean isCheckedSuperLarge;
    public boolean isCheckedParking;
}
