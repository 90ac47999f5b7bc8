/*
 * Chooses the image URL for a story topic: the main image path when it is non-empty, otherwise the
 * thumbnail path, which may itself be null or empty.
 */
package com.dorritor.ja.catalogue.components.axes.story;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.story.TopicList;

public final class StoryImageUtils {

    private StoryImageUtils() {
    }

    /** The image shown for a topic: its main image, else its thumbnail, else null. */
    @Nullable
    public static String getStoryImageUrl(@NonNull TopicList.Topic topic) {
        return !TextUtils.isEmpty(topic.img_path) ? topic.img_path : topic.thumbnail_img_path;
    }
}
