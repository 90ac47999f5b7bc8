/*
 * Binds ApiClientResponse to a CollectionApiStatus body, the response type of
 * CreateFavoriteItemClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.collection;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;

public class CreateFavoriteItemResponse extends ApiClientResponse<CollectionApiStatus> {
}
