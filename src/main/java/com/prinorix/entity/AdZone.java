package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ad Zone Entity
 * <p/>
 * Contains data about ad zone
 */
public class AdZone implements Parcelable {

    /**
     * Static Image Ad Type
     */
    public static final String TYPE_STATIC = "static";
    /**
     * Video Ad Type
     */
    public static final String TYPE_VIDEO = "vid";
    /**
     * Opdemand Video Ad Type
     */
    public static final String TYPE_OPVIDEO = "op_vid";
    /**
     * Vast Ad Type
     */
    public static final String TYPE_VAST = "vast";

    /**
     * Type of the ad
     */
    private String type;

    /**
     * Filled from the JSON key "package".
     */
    @SerializedName("package")
    private Ad[] packages;
    /**
     * Seek position of the ad
     */
    private int seek;

    /**
     * Ad Zone Constructor
     *
     * @param type
     * @param seek
     * @param arrayPackage
     */
    public AdZone(String type, String seek, ArrayList<Ad> arrayPackage) {
        this.type = type;
        // Throws NumberFormatException when seek is null or not an integer string.
        this.seek = Integer.parseInt(seek);
        this.packages = arrayPackage.toArray(new Ad[arrayPackage.size()]);
    }

    /**
     * Gets the type of the ad
     *
     * @return type of the ad
     */
    public String getType() {
        return type;
    }

    /**
     * Gets all ads
     *
     * @return all ads
     */
    public List<Ad> getPackage() {
        // The list is fixed-size and backed by the array. set writes through, and add or remove
        // throws.
        return Arrays.asList(packages);
    }

    /**
     * Gets the seek position
     *
     * @return seek position
     */
    public int getSeek() {
        return seek;
    }

    /**
     * Sets the seek position
     *
     * @param seek position
     */
    public void setSeek(int seek) {
        this.seek = seek;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is type, seek, ad count, then each ad. The private Parcel constructor must read
        // in this exact order.
        dest.writeString(type);
        dest.writeInt(seek);
        dest.writeInt(packages.length);
        for (Ad ad : packages) {
            dest.writeParcelable(ad, flags);
        }
    }

    private AdZone(Parcel parcel) {
        type = parcel.readString();
        seek =  parcel.readInt();
        int length = parcel.readInt();
        packages = new Ad[length];
        for(int i = 0; i < length; i++) {
            // The element count written above sizes the array before the ads are read back.
            packages[i] = parcel.readParcelable(Ad.class.getClassLoader());
        }
    }

    public static final Parcelable.Creator<AdZone> CREATOR = new Parcelable.Creator<AdZone>() {
        @Override
        public AdZone createFromParcel(Parcel source) {
            return new AdZone(source);
        }

        @Override
        public AdZone[] newArray(int size) {
            return new AdZone[size];
        }
    };
}
