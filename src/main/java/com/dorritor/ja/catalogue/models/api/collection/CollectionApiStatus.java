/*
 * Carries only the message text that a favourite add or remove call returns.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the favourite add/remove calls, on success and on error.
 */
public class CollectionApiStatus extends ApiResponse {
    public String message;
}
