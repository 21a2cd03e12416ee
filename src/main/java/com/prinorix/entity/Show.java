/*
 * Show content item reported as type SHOW, carrying a URL, country data, metadata maps, groups and
 * resolution flags, and passing itself to visitors.
 */
package com.prinorix.entity;

import com.prinorix.app.Common;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Show extends CODESContentObject implements RecentlyViewedItem {

    public String url;

    public String country;

    @SerializedName("origin_country")
    private ArrayList<HashMap<String, Object>> originCountry;

    private HashMap<String, Object> meta;

    @SerializedName("year")
    private String year;

    public long created;

    public ArrayList<HashMap<String, String>> groups;

    @SerializedName("res_flags")
    public String resFlags;

    public boolean territoryNotBlocked;


    @SerializedName("child_count")
    private String children;

    /**
     * Set at construction from getType(), so every instance holds the SHOW type's name.
     */
    private final String type = getType().getTypename();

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

    @Override
    public ObjectType getType() {
        return ObjectType.SHOW;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }


    /**
     * Parses the string count, for example "12" gives 12; null gives 0, and text that is not an
     * integer makes Integer.valueOf throw NumberFormatException.
     */
    public int getChildren() {
        return children != null? Integer.valueOf(children): 0;
    }


    /**
     * True only when resFlags is non-null, contains the substring UHD, and Common.isSupport4K() is
     * also true; for "HD,UHD" the result rests on Common alone.
     */
    public boolean isSupport4K()  {
        return resFlags != null ? (resFlags.contains("UHD") && Common.isSupport4K()) : false;
    }

}
