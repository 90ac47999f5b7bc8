/*
 * ApiClientResponse typed to a SettingsLayout body, used as the reply type of
 * GetSettingsLayoutClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.mobileapp;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.mobileapp.SettingsLayout;

public class GetSettingsLayoutResponse extends ApiClientResponse<SettingsLayout> {
}
