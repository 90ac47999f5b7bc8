/*
 * Fixes an ApiClient's response type to GetAccessTokenResponse and its method to POST; everything
 * else comes from ApiClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.account;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.http.client.ApiClient;

public class GetAccessTokenClient extends ApiClient<GetAccessTokenResponse> {
    public GetAccessTokenClient(@NonNull Context context) {
        super(context, POST);
    }
}
