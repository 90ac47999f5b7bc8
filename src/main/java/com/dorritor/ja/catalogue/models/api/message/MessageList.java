/*
 * Types one page of the member's messages: each message has an id, a delivery time, a link to
 * open, and its subject, body, sender and icon.
 */
package com.dorritor.ja.catalogue.models.api.message;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * One page of messages, newest first. last_message_id and last_timestamp are sent back as
 * since_message_id and since_timestamp for the next page; a null last_message_id means no more.
 */
public class MessageList extends ApiResponse {
    public Message[] messages;
    public String last_message_id;
    public long last_timestamp;

    /**
     * delivery_datetime counts seconds, unlike the millisecond salesStart times in the search and
     * favourite classes, so multiply it by 1000 before building a Date.
     */
    public static class Message implements Serializable {
        public String message_id;
        /** Unix time in seconds. */
        public long delivery_datetime;
        /** A web URL or an app link. */
        public String transition;
        public Content content;

        public static class Content implements Serializable {
            public String subject;
            public String body;
            public String sender;
            public String icon_path;
        }
    }
}
