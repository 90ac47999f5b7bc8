/*
 * The store tab's tile list: each Result has label details, a type, an int arrow flag and a
 * background colour of the nested Color type.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The store tab's tiles; type 10 asks for the location permission.
 */
public class StoreLayout extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public LabelDetail[] label_detail;
        public int type;
        /** 1 shows the arrow. */
        public int arrow_flg;
        public Color background_color;

        public static class LabelDetail implements Serializable {
            public String name;
            public String img_path;
            public String link;
        }

        /**
         * This adds nothing to the package's Color; it lets background_color be declared with a
         * type nested in this class.
         */
        public static class Color extends com.dorritor.ja.catalogue.models.api.mobileapp.Color {
        }
    }
}
