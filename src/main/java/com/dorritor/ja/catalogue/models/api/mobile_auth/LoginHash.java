/*
 * Carries only the status string returned when a login hash is registered.
 */
package com.dorritor.ja.catalogue.models.api.mobile_auth;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the login-hash registration.
 */
public class LoginHash extends ApiResponse {
    public String status;
}
