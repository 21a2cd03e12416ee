package com.prinorix.entity;

/**
 * One recorded piece of a user video: its file and its length in milliseconds.
 */
public class VideoPart {

    private final String path;
    private final long duration;

    public VideoPart(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
