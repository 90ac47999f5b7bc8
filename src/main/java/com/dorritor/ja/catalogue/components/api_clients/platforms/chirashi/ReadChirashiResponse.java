/*
 * Binds ApiClientResponse to a Chirashi body, the response type of ReadChirashiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.chirashi;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

public class ReadChirashiResponse extends ApiClientResponse<Chirashi> {
}
