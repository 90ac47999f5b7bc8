/*
 * Carries one linkage from the linkage read; only its id is mapped.
 */
package com.dorritor.ja.catalogue.models.api.account;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * One link between the app account and a shop account; the read returns an array of them.
 */
public class Linkage extends ApiResponse {
    public String linkage_id;
}
