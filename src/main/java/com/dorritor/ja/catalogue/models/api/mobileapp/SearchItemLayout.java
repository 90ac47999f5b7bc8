/*
 * Response that holds its results as an untyped array of objects.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Layout of the item-search tab; not read by the app yet.
 */
public class SearchItemLayout extends ApiResponse {
    public Object[] results;
}
