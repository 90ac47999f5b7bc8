/*
 * ApiClientResponse typed to a MessageList body, used as the reply type of ReadMessageListClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.message;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.message.MessageList;

public class ReadMessageListResponse extends ApiClientResponse<MessageList> {
}
