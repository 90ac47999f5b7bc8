/*
 * Response that wraps the area array in a result object; either level may be null, which
 * Prefecture treats as no areas.
 */
package com.dorritor.ja.catalogue.models.api.store;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The areas stores can be searched by.
 */
public class AreaList extends ApiResponse {
    public Result result;

    public static class Result implements Serializable {
        public StoreArea[] areas;
    }
}
