/*
 * Carries the token responses; AccountModel saves accesstoken.token only when the nested object is
 * present.
 */
package com.dorritor.ja.catalogue.models.api.account;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * Body of the access-token calls.
 */
public class Tokens extends ApiResponse {
    /**
     * Null when the body lacks it; then no token is saved.
     */
    public AccessToken accesstoken;

    public static class AccessToken implements Serializable {
        public String token;
        /** Lifetime in seconds. */
        public long expires_in;
    }
}
