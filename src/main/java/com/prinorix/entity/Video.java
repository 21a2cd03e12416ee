/*
 * Holds a video's playback data, filled by Gson under the @SerializedName keys, and picks the
 * stream URL a player should open. getVideoURL chooses among mpdURL, progressiveURL and videoURL.
 * The choice depends on RequestHelper's online state, the 4K check in isSupport4K (a "UHD"
 * resource flag plus Common's device check), the SDK level and device model, and a rule for short
 * "boomgoggles" clips. getVideoContainerOverride repeats the mpd test so callers get "mpd" exactly
 * when the mpd URL is returned. Equality and hashing use only getId(), and a missing format reads
 * as "standard".
 */
package com.prinorix.entity;

import android.os.Build;
import android.text.TextUtils;

import com.prinorix.app.Common;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.web.RequestHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class Video extends CODESContentObject implements RecentlyViewedItem {

    private Boolean isPostVideoRedirect = false;
    public static final String KEY_DURATION = "duration";
    public static final String KEY_FORMAT = "format";

    private HashMap<String, Object> meta;
    private String episodeNum;
    private String seasonNum;
    private String year;

    @SerializedName("origin_country")
    private ArrayList<HashMap<String, Object>> originCountry;
    private ArrayList<HashMap<String, Object>> captions;

    @SerializedName("video_url")
    public String videoURL;
    @SerializedName("progressive_url")
    public String progressiveURL;
    @SerializedName("download_url")
    public String downloadURL;
    @SerializedName("mpdURL")
    public String mpdURL;
    @SerializedName("format")
    private String format;

    private double duration;

    @SerializedName("res_flags")
    public String resFlags;

    @SerializedName("video_type")
    private String videoType;

    @SerializedName("show_info")
    private HashMap<String, String> showInfo;

    /**
     * getType() is this class's override and returns a constant, so calling it during field
     * initialization safely yields the video typename.
     */
    private final String type = getType().getTypename();

    public void setIsPostVideoRedirect(Boolean isPostVideoRedirect) {
        this.isPostVideoRedirect = isPostVideoRedirect;
    }

    public Boolean getIsPostVideoRedirect() {
        return isPostVideoRedirect;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setMeta(HashMap<String, Object> meta) {
        this.meta = meta;
    }

    public HashMap<String, Object> getMeta() {
        return meta;
    }

    public void setOriginCountry(ArrayList<HashMap<String, Object>> originCountry) {
        this.originCountry = originCountry;
    }

    public ArrayList<HashMap<String, Object>> getOriginCountry() {
        return originCountry;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return year;
    }

    /**
     * Season and episode come from the showInfo map, not the seasonNum and episodeNum fields; both
     * return null when showInfo was not sent.
     */
    public String getSeasonNum() {
        return showInfo != null ? showInfo.get("season_num") : null;
    }

    public String getEpisodeNum() {
        return showInfo != null ? showInfo.get("episode_num") : null;
    }

    public String getVideoContainerOverride() {
        // Same three conditions as the first branch of getVideoURL; change both together or the
        // container hint and the URL will disagree.
        if (RequestHelper.isOnline() && isSupport4K() && mpdURL != null && mpdURL.length() > 0) {
            return "mpd";
        }
        return null;
    }

    public String getVideoURL() {
        Timber.d("Model" + Build.MODEL);

        if (RequestHelper.isOnline()) {
            if (isSupport4K() && mpdURL != null && mpdURL.length() > 0) {
                return mpdURL;

            } else {
                // Devices on Ice Cream Sandwich or later whose model contains none of "SIII", "S3"
                // or "SGH" get videoURL. Older devices and those models fall to the progressive
                // branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.MODEL.indexOf("SIII") == -1 && Build.MODEL.indexOf("S3") == -1
                        && Build.MODEL.indexOf("SGH") == -1) {
                    // Short "boomgoggles" videos are played from the progressive URL
                    if (getCategory().equals("boomgoggles") && duration < 60) {
                        // With duration 45 and progressiveURL "host/v", this returns
                        // "host/v/a.mp4?novar=0". A URL already containing the suffix is returned
                        // unchanged, and a null progressiveURL falls back to videoURL. Duration 60
                        // does not qualify.
                        return progressiveURL == null ? videoURL : progressiveURL.contains("/a.mp4?novar=0") ? progressiveURL : progressiveURL + "/a.mp4?novar=0";
                    }

                    return videoURL;
                } else {
                    return progressiveURL == null ? videoURL : progressiveURL.contains("/a.mp4?novar=0") ? progressiveURL : progressiveURL + "/a.mp4?novar=0";
                }
            }
        } else {
            // Offline, videoURL is returned whatever the 4K flags or device.
            return videoURL;
        }
    }

    public boolean isSupport4K() {
        // Both conditions must hold: the server must mark the video as UHD and Common must report
        // the device as 4K-capable.
        if (resFlags != null && resFlags.contains("UHD") && Common.isSupport4K()) {

            return true;
        } else {

            return false;
        }
    }

    @Override
    public boolean equals(Object object) {
        // Identity is the id alone, so two instances with different URLs but the same id are
        // equal. Both equals and hashCode expect getId() to be non-null.
        return object != null && object instanceof Video && getId().equals(((Video) object).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Video.id: " + getId() +
                "\n    parentId: " + parentId +
                "\n    name: " + getName() +
                "\n    parent name: " + parentName +
                "\n    description: " + getDescription() +
                "\n    videoURL=" + videoURL +
                "\n    progressiveURL=" + progressiveURL +
                "\n    duration=" + duration +
                "\n   premium: " + premium +
                "\n   lastAccessed: " + lastAccessed +
                "\n   index: " + contentIndex +
                "\n hasADS: " + hasAds +
                "\n approved: " + approved +
                "\n format: " + format;
    }

    @Override
    public ObjectType getType() {

        return ObjectType.VIDEO;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    // -- Format Helpers -------------------------------------------------------------------------

    private static final String VIDEO_FORMAT_STANDARD = "standard";
    private static final String VR_360_VIDEO = "monoscopic360";

    public String getFormat() {
        // A null format is reported as "standard", so is360Video is false when the server omits
        // it.
        return format != null ? format : VIDEO_FORMAT_STANDARD;
    }

    public boolean is360Video() {
        String format = getFormat();
        // The match ignores case, so "Monoscopic360" also counts as a 360 video.
        return !TextUtils.isEmpty(format) && format.equalsIgnoreCase(VR_360_VIDEO);
    }

    public double getDuration() {
        return duration;
    }
}
