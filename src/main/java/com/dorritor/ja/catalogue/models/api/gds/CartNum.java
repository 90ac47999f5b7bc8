/*
 * Holds one integer, which GdsModel copies into the cart_num preference when it changes.
 */
package com.dorritor.ja.catalogue.models.api.gds;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the cart-count read: the number of items in the member's cart.
 */
public class CartNum extends ApiResponse {
    public int cart_num;
}
