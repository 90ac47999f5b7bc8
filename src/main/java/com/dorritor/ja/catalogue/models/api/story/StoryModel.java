/*
 * readTopics sends the page as a query parameter, together with the caller's options, through
 * ReadTopicsClient. getCachedTopicList returns the @Cached mTopicList, which is null until set;
 * nothing in this class assigns it.
 */
package com.dorritor.ja.catalogue.models.api.story;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.story.ReadTopicsClient;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

/**
 * Story topics, read by page (from 1); the last page read is cached.
 */
public class StoryModel extends ApiModel {
    @Cached
    private TopicList mTopicList;

    private StoryModel() {
    }

    @NonNull
    public static StoryModel getInstance() {
        return MainApplication.getInstance().getSingleton(StoryModel.class);
    }

    public void readTopics(int page, @NonNull ApiCallback<TopicList> callback, RequestOptions... options) {
        // Each call asks for one page, and no code here merges pages, so reading page 2 does not
        // add to page 1.
        new ApiTask<>(this, ReadTopicsClient::new, callback).params(options, new QueryParam("page", page)).run();
    }

    @Nullable
    public TopicList getCachedTopicList() {
        return mTopicList;
    }
}
