/*
 * ApiClientResponse typed to an AccountSettingsLayout body, used as the reply type of
 * GetAccountSettingsLayoutClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.mobileapp.AccountSettingsLayout;

public class GetAccountSettingsLayoutResponse extends ApiClientResponse<AccountSettingsLayout> {
}
