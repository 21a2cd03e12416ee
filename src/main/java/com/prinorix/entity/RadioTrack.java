/*
 * Holds one radio track as Gson fills it from snake_case keys. It takes part in the content-object
 * visitor scheme by handing itself to visit.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

/**
 * Track of a radio station, as returned by radio play and advance. Duration is in seconds.
 */
public class RadioTrack implements CODESObject {

    @SerializedName("track_id")
    public String trackId;
    @SerializedName("station_id")
    public String stationId;
    public String name;
    public String artist;
    public String album;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
    @SerializedName("track_url")
    public String trackUrl;
    public long duration;

    @Override
    public String getId() {
        // The track id is the object's id; stationId only links the track to its station.
        return trackId;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.RADIO_TRACK;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
