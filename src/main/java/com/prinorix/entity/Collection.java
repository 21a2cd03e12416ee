/*
 * Models a collection content item with media, child objects, groups and a text child count. It
 * reports the COLLECTION type and dispatches to its visitor overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Collection extends CODESContentObject {

    public Media media;

    public CODESObject[] packages;

    @SerializedName("child_count")
    private String children;

    /**
     * Groups
     */
    public ArrayList<HashMap<String, String>> groups;

    @Override
    public ObjectType getType() {
        return ObjectType.COLLECTION;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * A null count gives 0; non-numeric text throws NumberFormatException.
     */
    public int getChildren() {
        return children != null ? Integer.valueOf(children) : 0;
    }
}
