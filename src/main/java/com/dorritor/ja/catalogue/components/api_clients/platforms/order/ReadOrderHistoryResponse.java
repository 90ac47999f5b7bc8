/*
 * ApiClientResponse typed to an OrderHistory body, used as the reply type of
 * ReadOrderHistoryClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.order;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.order.OrderHistory;

public class ReadOrderHistoryResponse extends ApiClientResponse<OrderHistory> {
}
