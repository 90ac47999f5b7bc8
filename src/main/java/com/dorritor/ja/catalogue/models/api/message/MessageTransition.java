/*
 * Response body for a message-transition request, carrying its transition string.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

public class MessageTransition extends ApiResponse {
    public String transition;
}
