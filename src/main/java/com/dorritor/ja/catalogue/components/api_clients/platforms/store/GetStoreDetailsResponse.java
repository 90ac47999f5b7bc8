/*
 * ApiClientResponse typed to a StoreDetails body, used as the reply type of GetStoreDetailsClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.store;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.store.StoreDetails;

public class GetStoreDetailsResponse extends ApiClientResponse<StoreDetails> {
}
