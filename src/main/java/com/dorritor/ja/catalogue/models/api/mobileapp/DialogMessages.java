/*
 * Types the start-up dialog messages, each with a numeric id and its text; the id tells one
 * message apart from another.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * Messages shown once as a dialog at start; results[0] is the newest.
 */
public class DialogMessages extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public int id;
        public String message;
    }
}
