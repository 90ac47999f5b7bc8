/*
 * Carries only the status string that the coupon-use call returns.
 */
package com.dorritor.ja.catalogue.models.api.coupon;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the coupon use.
 */
public class UseStatus extends ApiResponse {
    public String status;
}
