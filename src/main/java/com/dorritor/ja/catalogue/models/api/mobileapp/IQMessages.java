/*
 * Types the IQ message list: each result has an id, its text, the link parameters and a numeric
 * sort key.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * IQ messages; parameters is a query string for the IQ link, sort_key orders them.
 */
public class IQMessages extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public int id;
        public String message;
        public String parameters;
        public long sort_key;
    }
}
