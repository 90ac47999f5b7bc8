/*
 * Carries just the status string that the device message calls return.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the device calls; status is "ok" on success.
 */
public class MessageApiStatus extends ApiResponse {
    public String status;
}
