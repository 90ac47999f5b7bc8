/*
 * Response body whose only own field is the status string the server returns.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the mobile-app POST calls.
 */
public class MobileAppApiStatus extends ApiResponse {
    public String status;
}
