package com.prinorix.event;

/**
 * Asks the main screen to show an error alert.
 */
public class ErrorNotificationEvent {
    private final String title;
    private final String message;

    public ErrorNotificationEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
