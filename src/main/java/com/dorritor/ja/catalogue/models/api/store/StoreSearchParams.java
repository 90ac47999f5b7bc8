/*
 * StoreModel.searchStores reads these filters. An empty facilities set is also not sent, and
 * parking has the single value True.
 */
package com.dorritor.ja.catalogue.models.api.store;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Filters of a store search; null fields are not sent.
 */
public class StoreSearchParams implements Serializable {
    public enum Size {
        Large, ExtraLarge
    }

    public enum Facility {
        Kids, Baby, Maternity
    }

    public enum ParkingFilter {
        True
    }

    public String keyword;
    public String areaCode;
    public String distance;
    public Size size;
    public EnumSet<Facility> facilities;
    public ParkingFilter parking;
}
