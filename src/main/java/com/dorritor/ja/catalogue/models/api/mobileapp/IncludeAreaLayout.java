/*
 * Types the banner layout. Each Results field names a screen area and holds a grid, with the outer
 * array as rows and the inner array as columns, so [0][1] is the second column of the first row. A
 * column has an id, a position, an image path and its transitions, each a title and a link.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * Banner areas per screen; each field of Results is rows of columns. The field names are also
 * looked up by name (Start includearea_img_priority).
 */
public class IncludeAreaLayout extends ApiResponse {
    public Results[] results;

    public static class Results implements Serializable {
        public IncludeAreaColumn[][] chirashi;
        public IncludeAreaColumn[][] chirashi_storenews;
        public IncludeAreaColumn[][] message;
        public IncludeAreaColumn[][] story;
        public IncludeAreaColumn[][] membership;
        public IncludeAreaColumn[][] store;

        public static class IncludeAreaColumn implements Serializable {
            public String id;
            public String position;
            public String img_path;
            public Transition[] transition;

            public static class Transition implements Serializable {
                public String title;
                public String link;
            }
        }
    }
}
