/*
 * ApiClientResponse typed to a Chirashi body, used as the reply type of ReadStoreNewsClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.store_news;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

public class ReadStoreNewsResponse extends ApiClientResponse<Chirashi> {
}
