/*
 * Models a book content item with its URL, version, orientation, size and splash image. It counts
 * as a recently viewed item, reports the BOOK type and dispatches to the visitor's book overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

public class Book extends CODESContentObject implements RecentlyViewedItem {
    public String url;
    public String version;
    public int orientation;
    public int width;
    public int height;

    @SerializedName("splash_url")
    public String splashURL;

    /**
     * Set during construction from getType, which here returns BOOK, so toString prints the "book"
     * type name.
     */
    private final String type = getType().getTypename();

    @Override
    public ObjectType getType() {
        return ObjectType.BOOK;
    }

    @Override
    public String toString() {
        // Builds the text through the getters, so an unset category prints as "0" and the
        // thumbnail may be the premium one.
        return "Book{" +
                "category='" + getCategory() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", hasAds=" + hasAds +
                ", height=" + height +
                ", width=" + width +
                ", id='" + super.getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", orientation=" + orientation +
                ", thumbnailUrl='" + getThumbnailUrl() + '\'' +
                ", type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                '}';
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
