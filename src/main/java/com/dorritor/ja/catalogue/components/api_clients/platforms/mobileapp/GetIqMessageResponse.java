/*
 * ApiClientResponse typed to an IQMessages body, used as the reply type of GetIqMessageClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.mobileapp.IQMessages;

public class GetIqMessageResponse extends ApiClientResponse<IQMessages> {
}
