/*
 * Describes the flyer response: an id and title, a thumbnail image URL, and the image paths of the
 * catalog's front and back pages, each nested one level deeper inside Urls and then Catalog.
 */
package com.dorritor.ja.catalogue.models.api.chirashi;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The current flyer (id 0: none): its thumbnail and the front and back page images.
 */
public class Chirashi extends ApiResponse {
    public int id;
    public String title;
    public Img thumbnail_img;
    public Urls urls;

    public static class Img implements Serializable {
        public String url;
    }

    public static class Urls implements Serializable {
        public Catalog catalog;

        public static class Catalog implements Serializable {
            public Page front;
            public Page back;

            public static class Page implements Serializable {
                public String img;
            }
        }
    }
}
