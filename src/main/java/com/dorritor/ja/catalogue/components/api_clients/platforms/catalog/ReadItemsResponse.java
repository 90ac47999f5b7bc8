/*
 * Binds ApiClientResponse to an ItemList body, the response type of ReadItemsClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.catalog;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.catalog.ItemList;

public class ReadItemsResponse extends ApiClientResponse<ItemList> {
}
