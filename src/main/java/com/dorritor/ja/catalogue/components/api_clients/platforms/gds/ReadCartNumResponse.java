/*
 * ApiClientResponse typed to a CartNum body, the reply type of ReadCartNumClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.gds;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.gds.CartNum;

public class ReadCartNumResponse extends ApiClientResponse<CartNum> {
}
