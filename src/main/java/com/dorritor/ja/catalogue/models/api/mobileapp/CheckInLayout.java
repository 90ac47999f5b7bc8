/*
 * Types the check-in screen layout: each result lists the order of its areas as strings, and its
 * icon tiles, each with label details, an arrow flag, and background and text colours.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The check-in screen: the order of its areas and its icon tiles. An icon with two labels shows
 * [not favourite, favourite].
 */
public class CheckInLayout extends ApiResponse {
    public Result[] results;

    public static class Result implements Serializable {
        public String[] order;
        public Icon[] icons;

        public static class Icon implements Serializable {
            public LabelDetail[] label_detail;
            /** 1 shows the arrow. */
            public int arrow_flg;
            /**
             * Each colour arrives as separate R, G and B ints rather than as a single packed
             * value.
             */
            public Color background_color;
            public Color text_color;

            public static class LabelDetail implements Serializable {
                public String name;
                public String img_path;
                public String link;
            }
        }
    }
}
