/*
 * Models a playlist content item with its child count, total duration and groups. It reports the
 * PLAYLIST type and dispatches to the visitor's playlist overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class CODESPlaylist extends CODESContentObject implements RecentlyViewedItem {
    @SerializedName("child_count")
    private String children;
    private long totalDuration;
    private final String type = getType().getTypename();
    /**
     * Groups
     */
    public ArrayList<HashMap<String, String>> groups;

    @Override
    public ObjectType getType() {
        return ObjectType.PLAYLIST;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public long getTotalDuration() {
        return this.totalDuration;
    }

    /**
     * The count arrives as text under child_count: null gives 0, and text that is not a whole
     * number throws NumberFormatException.
     */
    public int getChildren() {
        return children != null ? Integer.valueOf(children) : 0;
    }
}
