/*
 * Holds the two strings that MobileAuthModel.takeChannelUid saves to preferences in its
 * beforeSucceed step.
 */
package com.dorritor.ja.catalogue.models.api.mobile_auth;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

/**
 * Body of the channel-UID registration: the UID and the secret used for token requests.
 */
public class ChannelUid extends ApiResponse {
    public String channel_uid;
    public String user_secret;
}
