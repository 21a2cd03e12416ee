package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

/**
 * Web game: the page at url is shown in a web view of the given size and orientation ("0" portrait,
 * "1" landscape).
 */
public class Game extends CODESContentObject implements RecentlyViewedItem {
    public String url;
    public String orientation;
    public String width;
    public String height;

    /**
     * Written with the object, so stored games are read back as games.
     */
    private final String type = getType().getTypename();

    @Override
    public ObjectType getType() {
        return ObjectType.GAME;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
