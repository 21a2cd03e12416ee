/*
 * Holds the next episode and a list of suggested content from a response. preprocess numbers the
 * suggested items by position once the response is parsed.
 */
package com.prinorix.entity;

import com.prinorix.network.Preprocessable;

public class VideoSuggestions implements Preprocessable {

    private static final CODESContentObject[] EMPTY_CONTENT = new CODESContentObject[0];

    private ObjectContainer<Video> next;
    private ObjectContainer<CODESContentObject> suggested;

    public Video getNextEpisode() {
        return next != null ? next.getFirst() : null;
    }

    public CODESContentObject[] getSuggestedContent() {
        // A shared empty array stands in when no suggestions came, so preprocess simply loops zero
        // times.
        return suggested != null ? suggested.getObjects() : EMPTY_CONTENT;
    }

    @Override
    public void preprocess() {
        CODESContentObject[] suggestedContent = getSuggestedContent();
        if (suggestedContent != null) {
            for (int i = 0; i < suggestedContent.length; i++) {
                CODESContentObject object = suggestedContent[i];
                // Indices are 1-based: the third suggestion gets content index 3.
                object.setContentIndex(i + 1);
            }
        }
    }
}
