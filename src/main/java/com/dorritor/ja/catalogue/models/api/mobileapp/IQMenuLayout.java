/*
 * Keeps results as an untyped Object array, with no typed fields to read.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Menu layout of the IQ screen; not read by the app yet.
 */
public class IQMenuLayout extends ApiResponse {
    public Object[] results;
}
