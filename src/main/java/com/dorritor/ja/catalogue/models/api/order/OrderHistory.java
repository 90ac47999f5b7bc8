/*
 * Response listing orders; each order has an id, an ordered_at long, a status string and an int
 * total price.
 */
package com.dorritor.ja.catalogue.models.api.order;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;

/**
 * The member's orders, newest first.
 */
public class OrderHistory extends ApiResponse {
    public Order[] orders;

    public static class Order implements Serializable {
        public String order_id;
        public long ordered_at;
        public String status;
        public int total_price;
    }
}
