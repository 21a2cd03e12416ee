/*
 * Holds one ad as Gson fills it from snake_case JSON keys, and carries it between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * fields in exactly the same order, or every later field is read from the wrong slot. The nested
 * teaser is flattened to its title and url strings when written and rebuilt when read. The only
 * public constructor takes a teaser, so the other fields come from Gson or the setters.
 */
package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Ad Entity
 * <p/>
 * One ad of an ad zone's package: an image or video with its size, duration in seconds, click
 * target and reporting keys, or a VAST URL to fetch the creative from.
 */
public class Ad implements Parcelable {

    /**
     * Events reported for a shown ad.
     */
    public enum Event {
        IMPRESSION, CLICK, WATCHED_FULL
    }

    /**
     * Kind of content the ad is shown with.
     */
    public enum EventType {
        SHOW, GAME, BOOK
    }

    private String url;
    private int width;
    private int height;
    private int duration;
    @SerializedName("click_url")
    private String clickUrl;
    private String service;
    @SerializedName("pingback_key")
    private String pingBackKey;
    private String delivery;
    /**
     * Boxed so that a missing seek stays null; writeValue and readValue carry that null through
     * the parcel, which writeInt could not.
     */
    private Integer seek;
    @SerializedName("vast_url")
    private String vastUrl;
    private Teaser teaser;

    public Ad(Teaser teaser) {
        this.teaser = teaser;
    }

    private Ad(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readInt();
        clickUrl = in.readString();
        service = in.readString();
        pingBackKey = in.readString();
        delivery = in.readString();
        seek = (Integer) in.readValue(Integer.class.getClassLoader());
        vastUrl = in.readString();
        String teaserTitle = in.readString();
        String teaserUrl = in.readString();
        // A teaser is rebuilt only when at least one of its strings was non-null, so an ad
        // parcelled without a teaser comes back with a null teaser. A teaser whose title and url
        // were both null also comes back as null.
        if (teaserTitle != null || teaserUrl != null) {
            teaser = new Teaser();
            teaser.title = teaserTitle;
            teaser.url = teaserUrl;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this order by Ad(Parcel).
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(duration);
        dest.writeString(clickUrl);
        dest.writeString(service);
        dest.writeString(pingBackKey);
        dest.writeString(delivery);
        dest.writeValue(seek);
        dest.writeString(vastUrl);
        // The teaser goes out as two plain strings, each null when there is no teaser, because
        // Teaser is not Parcelable.
        dest.writeString(getTeaserTitle());
        dest.writeString(getTeaserUrl());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild ads and ad arrays from a parcel.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel source) {
            return new Ad(source);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getService() {
        return service;
    }

    public String getPingBackKey() {
        return pingBackKey;
    }

    public void setPingBackKey(String pingBackKey) {
        this.pingBackKey = pingBackKey;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public void setSeek(Integer seek) {
        this.seek = seek;
    }

    public String getVASTUrl() {
        return vastUrl;
    }

    public void setTeaser(Teaser teaser) {
        this.teaser = teaser;
    }

    /**
     * Returns null both when there is no teaser and when the teaser has no title.
     */
    public String getTeaserTitle() {
        return teaser != null ? teaser.title : null;
    }

    public String getTeaserUrl() {
        return teaser != null ? teaser.url : null;
    }

    /**
     * Title and image of an ad offered on the choice screen of an "op_vid" zone.
     */
    public static class Teaser {
        /**
         * Gson fills these from keys of the same names, and Ad(Parcel) sets them directly.
         */
        String title;
        String url;
    }
}
