/*
 * ApiClientResponse typed to a TopicList body, the reply type of ReadTopicsClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.story;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.story.TopicList;

public class ReadTopicsResponse extends ApiClientResponse<TopicList> {
}
