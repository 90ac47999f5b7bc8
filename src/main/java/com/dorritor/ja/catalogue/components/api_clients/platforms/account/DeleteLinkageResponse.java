/*
 * Binds ApiClientResponse to a single Linkage, the response type DeleteLinkageClient is declared
 * with.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.account;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.account.Linkage;

public class DeleteLinkageResponse extends ApiClientResponse<Linkage> {
}
