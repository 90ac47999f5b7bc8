/*
 * Types a list layout response: each result holds label details, each with a display name, an
 * image path and a link. AccountSettingsLayout extends it without adding fields.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * A list layout (settings, account settings): rows with their labels.
 */
public class BaseLayoutObject extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public LabelDetail[] label_detail;

        public static class LabelDetail implements Serializable {
            public String name;
            public String img_path;
            public String link;
        }
    }
}
