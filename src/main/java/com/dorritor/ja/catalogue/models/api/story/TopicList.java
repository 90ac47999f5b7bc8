/*
 * Response with a topics array; each topic has an id, a title, full and thumbnail image paths, and
 * a link.
 */
package com.dorritor.ja.catalogue.models.api.story;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * One page of story topics.
 */
public class TopicList extends ApiResponse {
    public Topic[] topics;

    public static class Topic implements Serializable {
        public String id;
        public String title;
        public String img_path;
        public String thumbnail_img_path;
        public String link;
    }
}
