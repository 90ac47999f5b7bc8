/*
 * A drawer menu tree: each Result has label details, optional children of the same type, a string
 * arrow flag and a background colour.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The drawer menu; child_elements is null for an entry without children.
 */
public class SideLayout extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public LabelDetail[] label_detail;
        /**
         * The tree is recursive, so its depth is whatever the response holds.
         */
        public Result[] child_elements;
        /** "1" shows the arrow. */
        public String arrow_flg;
        public Color background_color;

        public static class LabelDetail implements Serializable {
            public String name;
            public String img_path;
            public String link;
        }
    }
}
