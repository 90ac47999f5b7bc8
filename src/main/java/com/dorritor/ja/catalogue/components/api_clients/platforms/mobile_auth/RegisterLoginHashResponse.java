/*
 * ApiClientResponse typed to a LoginHash body, used as the reply type of RegisterLoginHashClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobile_auth;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.mobile_auth.LoginHash;

public class RegisterLoginHashResponse extends ApiClientResponse<LoginHash> {
}
