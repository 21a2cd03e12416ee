package com.prinorix.event.tv;

/**
 * Title and description of the focused episode, for the footer of a TV assets screen.
 */
public class UpdateAssetsFooterEvent {
    private final String title;
    private final String description;

    public UpdateAssetsFooterEvent(String title, String description) {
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
