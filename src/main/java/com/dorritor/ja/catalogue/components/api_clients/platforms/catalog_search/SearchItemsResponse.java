/*
 * Binds ApiClientResponse to a SearchedItems body, the response type SearchItemsClient is declared
 * with.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.catalog_search;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;

public class SearchItemsResponse extends ApiClientResponse<SearchedItems> {
}
