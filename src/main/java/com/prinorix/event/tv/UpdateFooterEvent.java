package com.prinorix.event.tv;

/**
 * Title and description of the focused item, for the footer of a TV section or search.
 */
public class UpdateFooterEvent {
    private final String title;
    private final String description;

    public UpdateFooterEvent(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
