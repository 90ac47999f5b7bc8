/*
 * Carries the account read's body; only the member number is mapped from the JSON.
 */
package com.dorritor.ja.catalogue.models.api.account;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the account read; member_id is the member number shown as the member barcode.
 */
public class Account extends ApiResponse {
    public long member_id;
}
